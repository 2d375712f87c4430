/*
 * Taps each row of the Other tab's settings list and checks the intent it starts: sign-in or
 * profile depending on the Firebase user, the store page through a market URI with a web fallback,
 * About with its version text, and a feedback mail chooser whose text carries the device model and
 * API level.
 */
package org.zalnolio.naildesign.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.zalnolio.naildesign.AppTestSupport;
import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.activities.AboutActivity;
import org.zalnolio.naildesign.activities.AuthActivity;
import org.zalnolio.naildesign.activities.MainActivity;
import org.zalnolio.naildesign.activities.ProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class FragmentOtherTest extends AppTestSupport {
    /**
     * The fallback test registers a browser for exactly this URI, and the started intent must end
     * on it.
     */
    private static final String WEB_STORE = "https://play.google.com/store/apps/details?id=org.zalnolio.naildesign";

    @Test
    public void eachRowOpensItsScreen() {
        MainActivity activity = startMain();
        RecyclerView rows = showTab(activity, R.id.navOther, FragmentOther.class).getView().findViewById(R.id.settingsRecycleView);
        ShadowActivity shadow = shadowOf(activity);

        // Row 0 opens AuthActivity while no Firebase user is signed in and ProfileActivity once
        // one is, so the row checks the current user at each tap.
        tap(rows, 0, 0);
        assertEquals(AuthActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("id-token", null));
        tap(rows, 0, 0);
        assertEquals(ProfileActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        tap(rows, 1, 0);
        // Row 1 first tries the market scheme.
        assertEquals("market://details?id=org.zalnolio.naildesign", shadow.getNextStartedActivity().getDataString());

        tap(rows, 2, 0);
        Intent about = shadow.getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // About is built from the started intent, and its version line is read from the layout.
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version 1.0", ((TextView) aboutActivity.findViewById(R.id.aboutVersion)).getText().toString());

        // Row 3 is not tapped here; MainActivityTest covers its billing flow.
        tap(rows, 4, 0);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Each field in the body follows a newline, so model and API level sit on their own lines.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nMODEL: " + Build.MODEL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nANDROID API: " + Build.VERSION.SDK_INT));
    }

    @Test
    public void rateFallsBackToTheWebStoreWhereNoAppHandlesMarket() {
        MainActivity activity = startMain();
        RecyclerView rows = showTab(activity, R.id.navOther, FragmentOther.class).getView().findViewById(R.id.settingsRecycleView);
        // Only a browser for the web URI is registered, so nothing handles the market scheme.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_STORE)), browser);
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // market attempt fails and the row must fall back.
        shadowOf(activity.getApplication()).checkActivities(true);

        tap(rows, 1, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        Intent last = started;
        // Every started intent is drained and the last kept, because the failed market attempt may
        // be recorded before the fallback.
        while (started != null) {
            last = started;
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(WEB_STORE, last.getDataString());
    }
}
