/*
 * Drives AuthActivity's sign-in button under Robolectric and hands back a result for the intent it
 * started, then checks what lands in shared preferences. signIn is the shared path: it clicks,
 * captures the intent started for result and delivers the given code and data as if the sign-in
 * screen had returned.
 */
package org.zalnolio.naildesign.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.zalnolio.naildesign.AppTestSupport;
import org.zalnolio.naildesign.R;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest extends AppTestSupport {

    @Test
    public void signingInStoresTheServersApikey() {
        AuthActivity activity = signIn(Activity.RESULT_OK, new Intent()
                .putExtra("idToken", "google-id-token-1").putExtra("displayName", "Nail Fan"));
        // Preferences are read only after the activity finishes, since the apikey comes from the
        // server and is not stored at the moment the result is delivered.
        waitFor(activity::isFinishing);
        // Only the length of the stored apikey is checked, 32 characters, not its content.
        assertEquals(32, prefs().getString("apikey", "").length());
        assertEquals("Nail Fan", prefs().getString("username", ""));
    }

    @Test
    public void aCancelledSignInStoresNone() {
        AuthActivity activity = signIn(Activity.RESULT_CANCELED, null);
        // A cancelled result leaves the activity open with an error toast and stores no apikey.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Authorisation error", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("apikey", ""));
        assertFalse(activity.isFinishing());
    }

    private static AuthActivity signIn(int resultCode, Intent result) {
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        activity.findViewById(R.id.authSignInButton).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        // The started intent is checked only for an action containing SIGN_IN, not for a
        // particular component.
        assertTrue(signIn.getAction().contains("SIGN_IN"));
        // receiveResult feeds the activity's result handling directly; the cancel case passes a
        // null data intent.
        shadow.receiveResult(signIn, resultCode, result);
        return activity;
    }
}
