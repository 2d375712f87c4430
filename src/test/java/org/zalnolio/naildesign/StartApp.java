/*
 * Prints a text snapshot of the main screen after launch: the bottom tab titles with the checked
 * one in brackets, then every row of the New feed once its adapter holds sixteen items. It asserts
 * nothing, so it fails only if the activity cannot start or the wait for the feed runs out.
 */
package org.zalnolio.naildesign;

import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalnolio.naildesign.activities.MainActivity;
import org.zalnolio.naildesign.adapters.PostsAdapter;
import org.zalnolio.naildesign.fragments.FragmentHome;
import org.zalnolio.naildesign.models.Post;

/**
 * The README's start command: MainActivity under Robolectric against the API server stand-in,
 * run until New shows its first page, then what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestSupport {

    @Test
    public void start() {
        MainActivity activity = startMain();
        BottomNavigationView navigation = activity.findViewById(R.id.bottomNavigation);
        Menu tabs = navigation.getMenu();
        StringBuilder screen = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.size(); i++) {
            // Only a checked tab gets the bracket pair, so a checked tab titled X prints as " [X]"
            // and an unchecked one as " X".
            screen.append(tabs.getItem(i).isChecked() ? " [" : " ").append(tabs.getItem(i).getTitle())
                    .append(tabs.getItem(i).isChecked() ? "]" : "");
        }
        PostsAdapter adapter = posts(fragment(activity, FragmentHome.class), R.id.feedListView);
        // Sixteen is the first page, fifteen posts followed by one type-100 row, as
        // MainActivityTest asserts.
        waitFor(() -> adapter.getItemCount() == 16);
        screen.append("\nNew:");
        for (Post post : adapter.getItems()) {
            // Type-100 rows print as a bare marker instead of their fields; a favorite value of 0
            // prints "-" and any other value "*".
            screen.append(post.getType() == 100 ? "\n  [ad]"
                    : String.format("\n  post %d  likes %d  dislikes %d  comments %d  %s  %s", post.getId(), post.getLikes(),
                    post.getDislikes(), post.getComments(), post.getFavorite() == 0 ? "-" : "*", post.getImage()));
        }
        System.out.println(screen);
    }
}
