package org.zalnolio.naildesign.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zalnolio.naildesign.AppTestSupport;
import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.adapters.PostsAdapter;
import org.zalnolio.naildesign.fragments.FragmentHome;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    @Test
    public void startShowsTheFirstPageFollowedByAnAdRow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentHome home = fragment(activity, FragmentHome.class);
        waitFor(() -> posts(home, R.id.feedListView).getItemCount() == 16);

        PostsAdapter adapter = posts(home, R.id.feedListView);
        assertEquals(Integer.valueOf(40), adapter.getItem(0).getId());
        assertEquals(Integer.valueOf(26), adapter.getItem(14).getId());
        assertEquals(100, adapter.getItem(15).getType());
        assertNotNull(adapter.getItem(15).adsView);
        assertNull(adapter.getItem(0).adsView);
    }
}
