/*
 * Checks ProfileActivity for a Firebase user signed in with a Google credential: a name shorter
 * than six characters shows an error and keeps the screen open, a valid name is stored in
 * preferences and on the server before the screen finishes, and the sign-out menu item clears the
 * Firebase user.
 */
package org.zalnolio.naildesign.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zalnolio.naildesign.AppTestSupport;
import org.zalnolio.naildesign.R;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends AppTestSupport {

    @Test
    public void aNewNameIsSentAndTheScreenClosesOnOk() throws Exception {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("profile-token", null));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The server account is created under the Firebase uid, so the activity's update and the
        // later server lookup address the same user.
        String apikey = signUp(uid);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.profileUserNameEdit);

        name.setText("Nail");
        activity.findViewById(R.id.profileSaveButton).performClick();
        // "Nail" has four characters, under the six required, so the screen stays open.
        assertEquals("At least 6 characters", ((TextInputLayout) activity.findViewById(R.id.profileUserNameLayout)).getError());
        assertFalse(activity.isFinishing());

        // "Nailfan" has seven characters, enough to pass.
        name.setText("Nailfan");
        activity.findViewById(R.id.profileSaveButton).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Nailfan", prefs().getString("username", ""));
        // The name is read back from the server as well as from preferences, so a change saved
        // only locally would fail.
        assertEquals("Nailfan", server().user(apikey, uid, "", "firebase").execute()
                .body().getAsJsonObject().get("username").getAsString());
    }

    @Test
    public void signOutSignsOutAndCloses() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("profile-token", null));
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        // clickMenuItem invokes the options-item handling directly, without opening a menu.
        shadowOf(activity).clickMenuItem(R.id.actionSignOut);
        waitFor(activity::isFinishing);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
