/*
 * Checks MainActivity's tab host with its four tab fragments: the first page of New with its
 * trailing ad row, tab reselection scrolling to the top, favourites moving between New and
 * Favorites, and billing results removing or keeping ad rows. Each test starts through startMain
 * and polls with waitFor, because feed loads and server calls finish asynchronously.
 */
package org.zalnolio.naildesign.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.zalnolio.naildesign.AppTestSupport;
import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.adapters.PostsAdapter;
import org.zalnolio.naildesign.billing.BillingProvider;
import org.zalnolio.naildesign.fragments.FragmentFavorite;
import org.zalnolio.naildesign.fragments.FragmentHome;
import org.zalnolio.naildesign.fragments.FragmentOther;
import org.zalnolio.naildesign.fragments.FragmentPopular;
import org.zalnolio.naildesign.models.Post;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    @Test
    public void startShowsTheFirstPageFollowedByAnAdRow() {
        MainActivity activity = startMain();
        PostsAdapter adapter = posts(fragment(activity, FragmentHome.class), R.id.feedListView);
        waitFor(() -> adapter.getItemCount() == 16);

        // Rows 0 to 14 run from post 40 down to 26, fifteen posts without an adsView; row 15 is
        // the type-100 row, the one that holds an adsView.
        assertEquals(Integer.valueOf(40), adapter.getItem(0).getId());
        assertEquals(Integer.valueOf(26), adapter.getItem(14).getId());
        assertNull(adapter.getItem(14).adsView);
        assertEquals(100, adapter.getItem(15).getType());
        assertNotNull(adapter.getItem(15).adsView);
    }

    @Test
    public void reselectingATabScrollsItsListToTheTop() {
        MainActivity activity = startMain();
        RecyclerView list = list(fragment(activity, FragmentHome.class), R.id.feedListView);
        list.scrollToPosition(10);
        // scrollToPosition only requests a scroll, so the test waits for layout to move the first
        // visible row past 0.
        waitFor(() -> ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);

        BottomNavigationView navigation = activity.findViewById(R.id.bottomNavigation);
        // Switching away and back is a plain selection, and the check after it shows the list
        // keeps its offset.
        navigation.setSelectedItemId(R.id.navPopular);
        navigation.setSelectedItemId(R.id.navNew);
        waitFor(() -> true);
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);

        // Selecting New while it is already selected counts as a reselection, which scrolls the
        // list back to position 0.
        navigation.setSelectedItemId(R.id.navNew);
        waitFor(() -> ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() == 0);
    }

    @Test
    public void aFavouriteSetOnNewIsInFavoritesUntilItIsUnset() throws Exception {
        signUp();
        MainActivity activity = startMain();
        RecyclerView home = list(fragment(activity, FragmentHome.class), R.id.feedListView);
        PostsAdapter favorites = posts(fragment(activity, FragmentFavorite.class), R.id.fav_feedListView);
        // The post instance shown by New is kept so its favorite flag can be read after each tap.
        Post post = ((PostsAdapter) home.getAdapter()).getItem(1);

        // One tap sets the flag and adds the post to Favorites; the second tap on the same row
        // reverses both.
        tap(home, 1, R.id.favoriteButton);
        waitFor(() -> favorites.getItemCount() == 1);
        assertEquals(1, post.getFavorite());
        assertEquals(post.getId(), favorites.getItem(0).getId());

        tap(home, 1, R.id.favoriteButton);
        waitFor(() -> favorites.getItemCount() == 0);
        assertEquals(0, post.getFavorite());
    }

    @Test
    public void aPurchasedSubscriptionRemovesTheAdRows() throws Exception {
        MainActivity activity = startMain();
        PostsAdapter home = posts(fragment(activity, FragmentHome.class), R.id.feedListView);
        PostsAdapter popular = posts(fragment(activity, FragmentPopular.class), R.id.feedListView);
        waitFor(() -> home.getItemCount() == 16 && popular.getItemCount() > 0);

        // The purchase JSON is unacknowledged, so the acknowledge step must run and log its OK
        // under tag NDE.
        Purchase purchase = new Purchase("{\"productId\":\"sub1\",\"purchaseToken\":\"token-1\",\"acknowledged\":false}", "");
        // Calling the listener directly skips the billing flow and reports a successful result
        // with one purchase.
        BillingProvider.getInstance(activity).onPurchasesUpdated(
                new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));

        // New drops from 16 to 15 items because only its ad row goes; Popular must still have
        // rows, none of type 100, and the status must be stored.
        waitFor(() -> !prefs().getString("inAppStatus", "").isEmpty()
                && home.getItemCount() == 15 && popular.getItemCount() > 0 && noAdRow(home) && noAdRow(popular));
        waitFor(() -> ShadowLog.getLogsForTag("NDE").stream().anyMatch(log -> log.msg.equals("AcknowledgePurchaseResponse - OK")));
    }

    @Test
    public void removeAdsLaunchesTheBillingFlowWhichEndsUnpaid() {
        MainActivity activity = startMain();
        PostsAdapter home = posts(fragment(activity, FragmentHome.class), R.id.feedListView);
        RecyclerView settings = showTab(activity, R.id.navOther, FragmentOther.class).getView().findViewById(R.id.settingsRecycleView);

        // Row 3 of the settings list starts the billing flow; the last argument is 0 here, as for
        // every settings row in these tests, where feed rows pass a button id.
        tap(settings, 3, 0);
        waitFor(() -> ShadowLog.getLogsForTag("NDE").stream().anyMatch(log -> log.msg.equals("onPurchasesUpdated")));
        // The flow ends with onPurchasesUpdated logged but no status stored and the ad row still
        // in New.
        assertEquals("", prefs().getString("inAppStatus", ""));
        assertFalse(noAdRow(home));
    }

    private static boolean noAdRow(PostsAdapter adapter) {
        // Null entries are skipped because a loading footer is a null item in the list.
        return adapter.getItems().stream().noneMatch(post -> post != null && post.getType() == 100);
    }
}
