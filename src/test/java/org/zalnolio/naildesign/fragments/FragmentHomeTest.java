/*
 * Exercises New's paged feed in FragmentHome and PostsAdapter: loading the next page at the end
 * behind a null footer row, the order of insert notifications when footer and rows change
 * together, the empty view and retry footer after failed loads, and the showFull broadcast sent as
 * previews close. A page holds sixteen rows, fifteen posts then a type-100 row, and a null item
 * marks the loading footer.
 */
package org.zalnolio.naildesign.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.zalnolio.naildesign.AppTestSupport;
import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.activities.MainActivity;
import org.zalnolio.naildesign.activities.PreviewActivity;
import org.zalnolio.naildesign.adapters.PostsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FragmentHomeTest extends AppTestSupport {

    @Test
    public void scrollingToTheEndLoadsTheNextPageAfterTheLoadingFooter() {
        MainActivity activity = startMain();
        RecyclerView list = list(fragment(activity, FragmentHome.class), R.id.feedListView);
        PostsAdapter adapter = (PostsAdapter) list.getAdapter();
        waitFor(() -> adapter.getItemCount() == 16);

        AtomicBoolean footer = new AtomicBoolean();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Records whether a null row, the footer, was inserted at position 16 before the
                // next page replaced it.
                if (positionStart == 16 && adapter.getItem(16) == null) footer.set(true);
            }
        });

        list.scrollToPosition(15);
        // Thirty-two items with no null mean the second page arrived and the footer went; row 16
        // is post 25, continuing from 26 on page one, and row 31 is that page's ad row.
        waitFor(() -> adapter.getItemCount() == 32 && !adapter.getItems().contains(null));
        assertTrue(footer.get());
        assertEquals(Integer.valueOf(25), adapter.getItem(16).getId());
        assertEquals(100, adapter.getItem(31).getType());
    }

    @Test
    public void eachRowIsReportedWhereItWentAndAFooterAddedBeforeTheOldOneIsSweptStays() {
        MainActivity activity = startMain();
        PostsAdapter adapter = posts(fragment(activity, FragmentHome.class), R.id.feedListView);
        // The footer goes in before the observer is registered, so only the later inserts are
        // recorded.
        adapter.addLoadingFooter();
        waitFor(() -> true);
        List<Integer> inserted = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });

        // A page arrives: the footer goes, two rows come, and the next footer follows at once.
        adapter.removeLoadingFooter();
        // Rows 0 and 1 are re-added as the page's posts; only the positions matter.
        adapter.addAll(Arrays.asList(adapter.getItem(0), adapter.getItem(1)));
        adapter.addLoadingFooter();
        waitFor(() -> true);
        // The inserts are rows at 16 and 17 and the new footer at 18; the total of 19 is 16 + 2 +
        // 1, and the null at 18 shows the new footer survived the removal of the old one.
        assertEquals(Arrays.asList(16, 17, 18), inserted);
        assertEquals(19, adapter.getItemCount());
        assertNull(adapter.getItem(18));
    }

    @Test
    public void aFailedFirstLoadShowsTheEmptyViewWhoseReloadLoadsTheFeed() throws Exception {
        signUp();
        serverUnreachable(true);
        // The activity is built directly instead of through startMain, with the server unreachable
        // so the first load fails.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = fragment(activity, FragmentHome.class).getView();
        waitFor(() -> root.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        // A failed first load adds nothing to the adapter.
        assertEquals(0, posts(fragment(activity, FragmentHome.class), R.id.feedListView).getItemCount());

        serverUnreachable(false);
        // Reload on the empty view loads the first page, sixteen rows, and hides the empty view.
        root.findViewById(R.id.newReload).performClick();
        waitFor(() -> posts(fragment(activity, FragmentHome.class), R.id.feedListView).getItemCount() == 16);
        assertEquals(View.GONE, root.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void aFailedLaterLoadShowsARetryFooterWhichLoadsThePage() throws Exception {
        signUp();
        MainActivity activity = startMain();
        RecyclerView list = list(fragment(activity, FragmentHome.class), R.id.feedListView);
        PostsAdapter adapter = (PostsAdapter) list.getAdapter();
        waitFor(() -> adapter.getItemCount() == 16);

        serverUnreachable(true);
        // Scrolling to the last row starts the next load, which fails and turns on the retry
        // state.
        list.scrollToPosition(15);
        waitFor(adapter::getShowRetry);
        // The footer at position 16 must be scrolled into view and bound before its error layout
        // can be read.
        list.scrollToPosition(16);
        waitFor(() -> adapter.getShowRetry() && list.findViewHolderForAdapterPosition(16) != null && list
                .findViewHolderForAdapterPosition(16).itemView.findViewById(R.id.loadmore_errorlayout).getVisibility() == View.VISIBLE);
        View footer = list.findViewHolderForAdapterPosition(16).itemView;
        assertEquals("Problem with the Internet connection", ((TextView) footer.findViewById(R.id.loadmore_errortxt)).getText().toString());

        serverUnreachable(false);
        footer.findViewById(R.id.loadmore_retry).performClick();
        // Retry loads the failed page again; at least 32 allows for a further page, and row 16 is
        // still post 25.
        waitFor(() -> adapter.getItemCount() >= 32 && !adapter.getItems().contains(null));
        assertEquals(Integer.valueOf(25), adapter.getItem(16).getId());
    }

    @Test
    public void everyFifthClosedPreviewSendsShowFull() {
        MainActivity activity = startMain();
        RecyclerView list = list(fragment(activity, FragmentHome.class), R.id.feedListView);
        AtomicInteger showFull = new AtomicInteger();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showFull.incrementAndGet();
            }
        }, new IntentFilter("showFull"));

        ShadowActivity shadow = shadowOf(activity);
        // Each round opens the preview from row 0, post 40, and closes it with result 1002; six
        // closes, one more than five, must give exactly two showFull broadcasts.
        for (int close = 0; close < 6; close++) {
            tap(list, 0, R.id.itemImage);
            Intent preview = shadow.getNextStartedActivityForResult().intent;
            assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
            assertTrue(preview.getStringExtra("imageUrl").endsWith("/images/40.png"));
            shadow.receiveResult(preview, 1002, null);
        }
        waitFor(() -> true);
        assertEquals(2, showFull.get());
    }
}
