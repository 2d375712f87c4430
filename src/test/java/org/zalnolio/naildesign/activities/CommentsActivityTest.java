/*
 * Follows a post from the New feed into its comments screen: tapping the comment button on row 10
 * must start an intent carrying post 30's id and the serialised post, which then launches
 * CommentsActivity. The test checks the loaded comment, that a too-short comment is rejected on
 * the screen without reaching the server, and that a valid one is appended and clears the input.
 */
package org.zalnolio.naildesign.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zalnolio.naildesign.AppTestSupport;
import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.adapters.CommentsAdapter;
import org.zalnolio.naildesign.fragments.FragmentHome;

@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest extends AppTestSupport {

    @Test
    public void theCommentButtonListsThePostsCommentsAndAddsOne() throws Exception {
        String apikey = signUp();
        MainActivity main = startMain();
        // Row 10 holds post 30 because the first page counts down from post 40 (40 - 10 = 30),
        // matching MainActivityTest's check that row 14 is post 26.
        tap(list(fragment(main, FragmentHome.class), R.id.feedListView), 10, R.id.commentButton);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(30, intent.getIntExtra("post_id", -1));
        // "pObj" is only searched for the image path, not parsed.
        assertTrue(intent.getStringExtra("pObj").contains("/images/30.png"));

        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        CommentsAdapter adapter = (CommentsAdapter) ((RecyclerView) activity.findViewById(R.id.commentsRecyclerView)).getAdapter();
        waitFor(() -> adapter.getItemCount() == 1);
        assertEquals("Anna", adapter.getItems().get(0).getUsername());
        assertEquals("Lovely colours", adapter.getItems().get(0).getComment());

        EditText input = activity.findViewById(R.id.commentInput);
        input.setText("Short");
        activity.findViewById(R.id.commentSendButton).performClick();
        assertEquals("At least 6 characters", ((TextInputLayout) activity.findViewById(R.id.commentInputLayout)).getError());
        // Reading the count straight from the server proves the five-character text was never
        // sent, not just flagged in the layout.
        assertEquals(1, server().getComments(apikey, 30).execute().body().getData().size());

        input.setText("Beautiful work");
        activity.findViewById(R.id.commentSendButton).performClick();
        waitFor(() -> adapter.getItemCount() == 2);
        assertEquals("Tester", adapter.getItems().get(1).getUsername());
        assertEquals("Beautiful work", adapter.getItems().get(1).getComment());
        // A successful send empties the input field.
        assertEquals("", input.getText().toString());
    }
}
