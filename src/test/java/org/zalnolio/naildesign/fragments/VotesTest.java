/*
 * Checks liking and disliking from the home feed against the API server under Robolectric. The
 * first test signs up and favourites post 39 before the activity starts, then votes on home row 1.
 * It checks the counts and the caller's own vote (active) on that row, and also on the Post held
 * by the favourites list, which the test expects to be the same post. The second test votes with
 * no apikey and checks that neither the row nor the server's count changes.
 */
package org.zalnolio.naildesign.fragments;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalnolio.naildesign.AppTestSupport;
import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.activities.MainActivity;
import org.zalnolio.naildesign.adapters.PostsAdapter;
import org.zalnolio.naildesign.models.Post;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class VotesTest extends AppTestSupport {

    @Test
    public void likeThenDislikeFollowTheServerOnNewAndInFavorites() throws Exception {
        String apikey = signUp();
        // The favourite is made straight on the server before startMain, so the favourites tab
        // loads exactly this one post.
        server().favorite(apikey, 39).execute();
        MainActivity activity = startMain();
        RecyclerView home = list(fragment(activity, FragmentHome.class), R.id.feedListView);
        PostsAdapter favorites = posts(fragment(activity, FragmentFavorite.class), R.id.fav_feedListView);
        waitFor(() -> favorites.getItemCount() == 1);
        Post onNew = ((PostsAdapter) home.getAdapter()).getItem(1);
        Post inFavorites = favorites.getItem(0);
        int likes = onNew.getLikes();
        int dislikes = onNew.getDislikes();

        tap(home, 1, R.id.likeButton);
        // active follows ApiServer.like: 0 is a like, 1 a dislike, and -1 no vote.
        waitFor(() -> onNew.getActive() == 0);
        assertEquals(likes + 1, (int) onNew.getLikes());
        assertEquals(0, inFavorites.getActive());
        assertEquals(likes + 1, (int) inFavorites.getLikes());

        tap(home, 1, R.id.dislikeButton);
        // Switching from like to dislike takes the like back and adds a dislike, as the server's
        // like call does: for example, 5 likes and 2 dislikes become 4 likes and 3 dislikes.
        waitFor(() -> onNew.getActive() == 1);
        assertEquals(likes, (int) onNew.getLikes());
        assertEquals(dislikes + 1, (int) onNew.getDislikes());
        assertEquals(1, inFavorites.getActive());
        assertEquals(dislikes + 1, (int) inFavorites.getDislikes());
    }

    @Test
    public void withoutAnApikeyNothingIsSent() throws Exception {
        MainActivity activity = startMain();
        RecyclerView home = list(fragment(activity, FragmentHome.class), R.id.feedListView);
        Post post = ((PostsAdapter) home.getAdapter()).getItem(2);
        // The count is read from the server itself, not from the row, so the check covers whether
        // a request was sent at all.
        int likes = likesOnServer(post.getId());

        tap(home, 2, R.id.likeButton);
        // The pause gives any request time to reach the server before its count is read again.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(-1, post.getActive());
        assertEquals(likes, likesOnServer(post.getId()));
    }

    private static int likesOnServer(int postId) throws Exception {
        // Only page 1 is searched, which holds 15 posts at most, so the post must be among the
        // first 15 in the server's order.
        for (Post post : server().getPosts("naildesign", UUID.randomUUID().toString(), 1).execute().body().getData()) {
            if (post.getId() == postId) return post.getLikes();
        }
        throw new AssertionError("no post " + postId);
    }
}
