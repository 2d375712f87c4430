/*
 * Base for post-list fragments that drops a post from the adapter when a local "remove_post"
 * broadcast names its id. The receiver is registered in onCreate and unregistered in onDestroy, so
 * it listens for the fragment's whole lifetime, even while its view is gone. Subclasses must
 * assign itemAdapter before any such broadcast arrives.
 */
package org.zalnolio.naildesign.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import org.zalnolio.naildesign.adapters.PostsAdapter;
import org.zalnolio.naildesign.models.Post;

abstract public class CommonNailFragment extends Fragment {

    PostsAdapter itemAdapter;

    @Override
    public  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(removePostReceiver, new IntentFilter("remove_post"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(removePostReceiver);
    }

    private final BroadcastReceiver removePostReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int post_id = intent.getIntExtra("post_id", -1);
                // Ids below zero, including the -1 default for a missing extra, are ignored.
                if (post_id > -1) {
                    List<Post> items = itemAdapter.getItems();
                    for (int i = 0; i < items.size(); i++) {
                        if(items.get(i).getId() == post_id) {
                            itemAdapter.removeItem(i);
                            // Only the first post with the id is removed; an id not in the list
                            // changes nothing.
                            return;
                        }
                    }
                }
            }
        }
    };

}
