package org.zalnolio.naildesign.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zalnolio.naildesign.AppTestSupport;
import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.activities.MainActivity;
import org.zalnolio.naildesign.adapters.PostsAdapter;
import org.zalnolio.naildesign.models.Post;

@RunWith(RobolectricTestRunner.class)
public class FragmentPopularTest extends AppTestSupport {

    @Test
    public void theSortDialogReloadsSortedOnOkAndKeepsAllOnCancel() {
        MainActivity activity = startMain();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.navPopular);
        FragmentPopular popular = fragment(activity, FragmentPopular.class);
        PostsAdapter adapter = posts(popular, R.id.feedListView);
        TextView sortLabel = popular.getView().findViewById(R.id.sortLabel);
        waitFor(() -> adapter.getItemCount() > 0);
        assertEquals("Likes", sortLabel.getText().toString());
        assertEquals("Week", ((TextView) popular.getView().findViewById(R.id.preriodLabel)).getText().toString());

        choose(popular, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Comments", sortLabel.getText().toString());
        waitFor(() -> adapter.getItemCount() > 3 && adapter.getItem(0).getComments() > 0);
        for (int i = 1; i < adapter.getItemCount() && adapter.getItem(i).getType() != 100; i++) {
            assertEquals(true, adapter.getItem(i - 1).getComments() >= adapter.getItem(i).getComments());
        }

        Post first = adapter.getItem(0);
        choose(popular, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Comments", sortLabel.getText().toString());
        assertSame(first, adapter.getItem(0));
    }

    private static void choose(FragmentPopular popular, int item, int button) {
        popular.getView().findViewById(R.id.filterSort).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        dialog.getButton(button).performClick();
        waitFor(() -> !dialog.isShowing());
    }
}
