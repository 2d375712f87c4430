/*
 * Shows one image full screen in a zoomable PhotoView, loaded by Glide from the "imageUrl" intent
 * extra, with a banner ad only when the stored "inAppStatus" preference is empty. Both ways of
 * closing, a tap outside the photo and the back button, set ACTION_CLOSE as the result code before
 * finishing, so a caller waiting for a result gets 1002 rather than the default cancel code.
 */
package org.zalnolio.naildesign.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.zalnolio.naildesign.R;

public class PreviewActivity extends AppCompatActivity {
    private String imageUrl;
    private SharedPreferences sharedPrefs;
    private AdView mAdView;
    /**
     * Result code 1002, set on every close of this screen.
     */
    private static int ACTION_CLOSE = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPrefs = getSharedPreferences("PREF", MODE_PRIVATE);
        // requestWindowFeature has to run before setContentView, because window features are fixed
        // once content is added and Android throws if it is called later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_preview);

        Intent intent = getIntent();
        imageUrl = intent.getStringExtra("imageUrl");

        // A missing key also reads as "", so the ad loads unless a non-empty status was saved;
        // when this block is skipped, mAdView stays null.
        if(sharedPrefs.getString("inAppStatus","").equals("")){
            mAdView = findViewById(R.id.adBlock);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("21C533C0714D7ECC3583CD61A4DE23B5").build();
            mAdView.loadAd(adRequest);
        }

        PhotoView photoView = findViewById(R.id.previewImage);
        photoView.setOnOutsidePhotoTapListener(new OnOutsidePhotoTapListener() {
            @Override
            public void onOutsidePhotoTap(ImageView imageView) {
                setResult(ACTION_CLOSE);
                finish();
            }
        });

        // Without the extra nothing loads and the view stays blank; the application context ties
        // the Glide request to the app rather than to this activity.
        if(imageUrl != null) Glide.with(getApplicationContext()).load(imageUrl).into(photoView);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        setResult(ACTION_CLOSE);
        finish();
    }

}
