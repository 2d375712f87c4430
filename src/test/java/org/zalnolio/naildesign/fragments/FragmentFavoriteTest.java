/*
 * Exercises the Favorites tab against favourites set on the server before MainActivity starts:
 * list order, unfavouriting there and its effect on the same post in New, the empty state,
 * duplicate reloads, and quick taps on adjacent rows while requests queue. ids turns the adapter
 * into a comparable list, and tapFirstTwo taps two rows before any answer arrives.
 */
package org.zalnolio.naildesign.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalnolio.naildesign.AppTestSupport;
import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.activities.MainActivity;
import org.zalnolio.naildesign.adapters.PostsAdapter;
import org.zalnolio.naildesign.models.Post;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class FragmentFavoriteTest extends AppTestSupport {

    @Test
    public void unfavouritingThereRemovesTheRowsClearsTheStarOnNewAndLeavesNoItems() throws Exception {
        String apikey = signUp();
        server().favorite(apikey, 38).execute();
        server().favorite(apikey, 40).execute();
        MainActivity activity = startMain();
        FragmentFavorite favorites = showTab(activity, R.id.navFavorites, FragmentFavorite.class);
        RecyclerView list = list(favorites, R.id.fav_feedListView);
        PostsAdapter adapter = (PostsAdapter) list.getAdapter();
        waitFor(() -> adapter.getItemCount() == 2);
        // The list is ordered by descending id, 40 before 38, though 38 was favourited first.
        assertEquals(Integer.valueOf(40), adapter.getItem(0).getId());
        assertEquals(Integer.valueOf(38), adapter.getItem(1).getId());
        // Row 0 of New is post 40, the same post, so its flag shows whether unfavouriting in
        // Favorites reaches New.
        Post onNew = posts(fragment(activity, FragmentHome.class), R.id.feedListView).getItem(0);
        assertEquals(1, onNew.getFavorite());

        tap(list, 0, R.id.favoriteButton);
        waitFor(() -> adapter.getItemCount() == 1);
        assertEquals(Integer.valueOf(38), adapter.getItem(0).getId());
        assertEquals(0, onNew.getFavorite());

        // The last row gone, the list is reloaded from the server, which holds no favourite now.
        tap(list, 0, R.id.favoriteButton);
        // With no row left to wait on, the test waits for the server calls to end instead of an
        // item count.
        waitForServerCalls();
        assertEquals(0, adapter.getItemCount());
        assertEquals(View.VISIBLE, favorites.getView().findViewById(R.id.noitemsView).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void aRefreshWhileLoadingShowsTheRowsOnceAndQuickTapsActOnTheRowsTapped() throws Exception {
        String apikey = signUp();
        for (int id = 37; id <= 40; id++) server().favorite(apikey, id).execute();
        MainActivity activity = startMain();
        FragmentFavorite favorites = showTab(activity, R.id.navFavorites, FragmentFavorite.class);
        RecyclerView list = list(favorites, R.id.fav_feedListView);
        PostsAdapter adapter = (PostsAdapter) list.getAdapter();
        waitFor(() -> adapter.getItemCount() == 4);

        View reload = favorites.getView().findViewById(R.id.newReload);
        // Two reloads in a row must not double the rows: after both answers the list still holds
        // the four ids once each.
        reload.performClick();
        reload.performClick();
        waitForServerCalls();
        assertEquals(Arrays.asList(40, 39, 38, 37), ids(adapter));

        // The server answers one call after another, so the first row is gone before the second
        // answer comes.
        int likes = adapter.getItem(3).getLikes();
        // One request per host queues the second tap's call behind the first; the finally restores
        // OkHttp's default of five so later calls are not throttled.
        OkHttpClient client = httpClient();
        client.dispatcher().setMaxRequestsPerHost(1);
        try {
            tapFirstTwo(list, R.id.favoriteButton, R.id.favoriteButton);
            // The two taps remove 40 and 39, the rows tapped, even though the second row moved up
            // when the first was removed.
            assertEquals(Arrays.asList(38, 37), ids(adapter));
            // Row 0 is now 38 and row 1 is 37, so the favourite tap removes 38 and the like must
            // land on 37.
            tapFirstTwo(list, R.id.favoriteButton, R.id.likeButton);
        } finally {
            client.dispatcher().setMaxRequestsPerHost(5);
        }
        assertEquals(Arrays.asList(37), ids(adapter));
        // likes was read from post 37 at row 3 before any tap, so it must be exactly one higher
        // now.
        assertEquals(likes + 1, (int) adapter.getItem(0).getLikes());
    }

    /** Taps a button on the first row and one on the second before either answer comes. */
    private static void tapFirstTwo(RecyclerView list, int first, int second) {
        // The second row's view holder must be bound before both taps can be made back to back.
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(first).performClick();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(second).performClick();
        waitForServerCalls();
    }

    private static List<Integer> ids(PostsAdapter adapter) {
        List<Integer> ids = new ArrayList<>();
        for (Post post : adapter.getItems()) ids.add(post.getId());
        return ids;
    }

    @Test
    public void withNoFavouritesTheNoItemsViewShows() throws Exception {
        signUp();
        MainActivity activity = startMain();
        View root = fragment(activity, FragmentFavorite.class).getView();
        // With no favourites the no-items view shows and the list is hidden.
        waitFor(() -> root.findViewById(R.id.noitemsView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.fav_feedListView).getVisibility());
    }
}
