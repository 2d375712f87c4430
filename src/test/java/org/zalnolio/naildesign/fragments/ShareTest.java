/*
 * Checks sharing from the home feed under Robolectric. It waits until the first row shows a
 * decoded bitmap, then taps that row's share button. It expects a chooser wrapping an ACTION_SEND
 * intent whose stream is a content URI under the app's own authority, and a non-empty PNG written
 * to the cache's images folder.
 */
package org.zalnolio.naildesign.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalnolio.naildesign.AppTestSupport;
import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.activities.MainActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestSupport {

    @Test
    public void shareSavesTheShownPictureAndOffersItThroughTheFileProvider() {
        MainActivity activity = startMain();
        RecyclerView list = list(fragment(activity, FragmentHome.class), R.id.feedListView);
        // A bound row is not enough: the test waits until the row's image view holds a
        // BitmapDrawable, since the share writes out the picture the row shows.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null && ((ImageView) list.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.itemImage)).getDrawable() instanceof BitmapDrawable);

        tap(list, 0, R.id.shareButton);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The authority equals the package name, so the URI resolves through the app's own file
        // provider.
        assertEquals("org.zalnolio.naildesign", stream.getAuthority());
        assertTrue(new File(activity.getCacheDir(), "images/shared_image.png").length() > 0);
    }
}
