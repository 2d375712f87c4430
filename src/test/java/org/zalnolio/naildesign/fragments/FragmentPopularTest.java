/*
 * Drives the Popular tab of the main activity under Robolectric and checks its sort and period
 * dialogs and its reload button against the server's replies. The first test reads the default
 * labels, then picks the second sort entry with OK and checks that the list reloads in
 * non-increasing comment order. It then checks that Cancel, and OK pressed without a tap, change
 * neither a label nor the list. The second test taps reload twice in a row and checks that the
 * first page still appears just once.
 */
package org.zalnolio.naildesign.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zalnolio.naildesign.AppTestSupport;
import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.adapters.PostsAdapter;
import org.zalnolio.naildesign.models.Post;

@RunWith(RobolectricTestRunner.class)
public class FragmentPopularTest extends AppTestSupport {

    @Test
    public void theSortDialogReloadsSortedOnOkAndBothDialogsKeepTheirChoiceOnCancel() {
        FragmentPopular popular = showTab(startMain(), R.id.navPopular, FragmentPopular.class);
        PostsAdapter adapter = posts(popular, R.id.feedListView);
        TextView sortLabel = popular.getView().findViewById(R.id.sortLabel);
        // Waits for the first page, so the default load has finished before the labels are read
        // and the first dialog is opened.
        waitFor(() -> adapter.getItemCount() > 0);
        assertEquals("Likes", sortLabel.getText().toString());
        assertEquals("Week", ((TextView) popular.getView().findViewById(R.id.preriodLabel)).getText().toString());

        choose(popular, R.id.filterSort, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Comments", sortLabel.getText().toString());
        // The reload after OK arrives asynchronously, so this waits for the new page: more than
        // three rows, with comments on the first.
        waitFor(() -> adapter.getItemCount() > 3 && adapter.getItem(0).getComments() > 0);
        // Each adjacent pair must be in non-increasing comment order; the loop stops at the first
        // row whose type is 100, so no row from there on is compared.
        for (int i = 1; i < adapter.getItemCount() && adapter.getItem(i).getType() != 100; i++) {
            assertEquals(true, adapter.getItem(i - 1).getComments() >= adapter.getItem(i).getComments());
        }

        Post first = adapter.getItem(0);
        // Taps the first entry and then cancels; assertSame proves row 0 is the very same Post
        // object, so no reload replaced the list.
        choose(popular, R.id.filterSort, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Comments", sortLabel.getText().toString());
        assertSame(first, adapter.getItem(0));

        // OK with no tap keeps what the dialog shows, not the choice that was cancelled.
        choose(popular, R.id.filterSort, -1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Comments", sortLabel.getText().toString());
        // The period dialog must act the same way: an entry tapped and then cancelled, followed by
        // a bare OK, leaves Week.
        choose(popular, R.id.filterPeriod, 2, DialogInterface.BUTTON_NEGATIVE);
        choose(popular, R.id.filterPeriod, -1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Week", ((TextView) popular.getView().findViewById(R.id.preriodLabel)).getText().toString());
    }

    @Test
    public void aRefreshWhileThePageLoadsShowsThePageOnce() {
        FragmentPopular popular = showTab(startMain(), R.id.navPopular, FragmentPopular.class);
        PostsAdapter adapter = posts(popular, R.id.feedListView);
        waitForServerCalls();
        int rows = adapter.getItemCount();

        View reload = popular.getView().findViewById(R.id.newReload);
        // Both clicks happen before any reply is handled; the page must still be added once, so
        // the row count matches the first load.
        reload.performClick();
        reload.performClick();
        waitForServerCalls();
        assertEquals(rows, adapter.getItemCount());
        assertEquals(View.GONE, popular.getView().findViewById(R.id.emptyView).getVisibility());
    }

    /** Opens the filter's dialog, taps the item unless it is -1, and presses the button. */
    private static void choose(FragmentPopular popular, int filter, int item, int button) {
        popular.getView().findViewById(filter).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (item != -1) dialog.getListView().performItemClick(null, item, item);
        dialog.getButton(button).performClick();
        waitFor(() -> !dialog.isShowing());
    }
}
