/*
 * Shows the user's favorite posts in a paged, pull-to-refresh list. onActivityCreated wires the
 * adapter, row click handlers, shared PostViewModel and scroll listener, then loadFirstPage
 * fetches page 1; later pages come from loadNextPage, with currentPage holding the next page to
 * request. Like, dislike and favorite clicks send a request and, on an "ok" reply, update the row
 * and publish the post to the view model's post-for-new LiveData, while changes made elsewhere
 * arrive through post-for-fav. favoritesCall holds the latest list request so doRefresh can cancel
 * it before clearing and reloading.
 */
package org.zalnolio.naildesign.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.activities.CommentsActivity;
import org.zalnolio.naildesign.activities.PreviewActivity;
import org.zalnolio.naildesign.adapters.PostsAdapter;
import org.zalnolio.naildesign.api.ServerApi;
import org.zalnolio.naildesign.api.ServerService;
import org.zalnolio.naildesign.models.Post;
import org.zalnolio.naildesign.models.PostViewModel;
import org.zalnolio.naildesign.models.Posts;
import org.zalnolio.naildesign.utils.LinearLayoutManagerWrapper;
import org.zalnolio.naildesign.utils.PaginationAdapterCallback;
import org.zalnolio.naildesign.utils.PaginationScrollListener;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentFavorite extends Fragment {

    /**
     * Server page numbers start at 1.
     */
    private static final int PAGE_START = 1;
    /**
     * Used only by addObj and removeObj to keep currentPage in step when single rows are added or
     * removed.
     */
    private static final int PERPAGE = 15;
    private static final String TAG = "NDE";

    /**
     * Reported to the scroll listener; isLastPage is never set to true in this class.
     */
    private static final int TOTAL_PAGES = 500;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * emptyView is shown when a request fails with no rows loaded; noitemsView is shown when
     * loading succeeded but the list is empty.
     */
    private RelativeLayout emptyView, noitemsView;
    private RecyclerView recyclerView;
    /**
     * Raised by the scroll listener before loadNextPage and lowered when that request ends, so the
     * listener does not ask for the same page twice.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Next page to request: loadFirstPage resets it to 1, and each page that returns posts
     * advances it by one.
     */
    private int currentPage = PAGE_START;

    private ServerService serverService;
    // The last favorites request built, so a refresh can cancel the one still running.
    private Call<Posts> favoritesCall;
    private SharedPreferences sharedPrefs;
    private PostsAdapter itemAdapter;
    private LinearLayoutManager linearLayoutManager;
    private PostViewModel postModel;
    private ProgressBar progressBar;
    private MaterialButton reloadButton;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite, container, false);
    }

    /**
     * Sets up views, adapter and listeners, then starts the first load. Retrofit delivers the
     * response later on the main thread, so recyclerView, assigned below loadFirstPage, is set by
     * the time the callback uses it.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        serverService = ServerApi.getClient(getActivity()).create(ServerService.class);
        progressBar = getView().findViewById(R.id.fav_main_progress);
        emptyView = getView().findViewById(R.id.emptyView);
        noitemsView = getView().findViewById(R.id.noitemsView);
        swipeRefreshLayout = getView().findViewById(R.id.fav_main_swiperefresh);
        // Holds the apikey, which is read again before each request rather than cached here.
        sharedPrefs = getActivity().getSharedPreferences("PREF", Context.MODE_PRIVATE);

        itemAdapter = new PostsAdapter(getContext());
        // The adapter's retry row calls this, which requests currentPage again.
        itemAdapter.setRetryCallback(new PaginationAdapterCallback() {
            public void retryPageLoad() {
                loadNextPage();
            }
        });

        reloadButton = getView().findViewById(R.id.newReload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                reloadFeed();
            }
        });

        postModel = ViewModelProviders.of(getActivity()).get(PostViewModel.class);
        // Receives posts changed on other screens; the observer is tied to the view's lifecycle,
        // so it stops when the view is destroyed.
        postModel.getPostForFav().observe(getViewLifecycleOwner(), (post) -> {
            //обновляем элемент
            int postId = post.getId();
            // Stays -1 when the post is not in this list, in which case the update is ignored.
            Integer index = -1;
            Post itemForChanges = null;
            for(int i = 0; i < itemAdapter.getItems().size(); i++){

                if(itemAdapter.getItem(i).getId() == postId){
                    itemForChanges = itemAdapter.getItem(i);
                    index = i;
                    break;
                }
            }
            if(itemForChanges != null){
                itemForChanges.setLikes(post.getLikes());
                itemForChanges.setDislikes(post.getDislikes());
                itemForChanges.setActive(post.getActive());
                itemForChanges.setFavorite(post.getFavorite());
                itemForChanges.setComments(post.getComments());
                itemAdapter.notifyItemChanged(index);
            }

        });

        // Any change to the adapter re-evaluates which of the list and the no-items view is
        // visible.
        itemAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                checkEmpty();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                checkEmpty();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                checkEmpty();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                checkEmpty();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                checkEmpty();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                checkEmpty();
            }

            // While the retry row is shown neither branch runs, so visibility is left as it was.
            public void checkEmpty() {

                if(itemAdapter.getShowRetry() == false && itemAdapter.getItemCount() == 0){
                    noitemsView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility( View.GONE);
                }

                if(itemAdapter.getItemCount() > 0 && itemAdapter.getShowRetry() == false){
                    noitemsView.setVisibility(View.GONE);
                    recyclerView.setVisibility( View.VISIBLE);
                }
            }
        });

        itemAdapter.setOnClickListener(new PostsAdapter.ItemClickListener() {
            @Override
            public void onImageClick(View v, int position) {

                Intent intent = new Intent(getContext (), PreviewActivity.class);
                intent.putExtra("imageUrl", itemAdapter.getItem(position).getImage());
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }

            @Override
            public void onLikeClick(View v, int position) {
                String apikey = sharedPrefs.getString("apikey", "");
                if(apikey.isEmpty() == false) {
                    final Post itemForChanges = itemAdapter.getItem(position);
                    serverService.like(apikey, itemForChanges.getId(), 0)
                            .enqueue(new Callback<JsonElement>() {
                                @Override
                                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                                    // A missing body (an unsuccessful HTTP status) throws inside
                                    // this try and is only printed, so the row stays unchanged.
                                    try{
                                        String likes = "";
                                        String dislikes = "";
                                        // Defaults used when keys are absent: with
                                        // {"status":"ok","likes":"5","dislikes":"2"}, active stays
                                        // "-1" and the post gets active -1, while a missing likes
                                        // or dislikes leaves "" and parseInt throws, skipping the
                                        // whole update.
                                        String active = "-1";
                                        String status = "";

                                        JsonElement jsonElement = response.body();
                                        JSONObject jobject = new JSONObject(jsonElement.toString());

                                        if(jobject.has("status")) {
                                            status = jobject.getString("status");
                                        }
                                        if(jobject.has("likes")) {
                                            likes = jobject.getString("likes");
                                        }
                                        if(jobject.has("dislikes")) {
                                            dislikes = jobject.getString("dislikes");
                                        }
                                        if(jobject.has("active")) {
                                            active = jobject.getString("active");
                                        }

                                        if(status.equals("ok")) {

                                            itemForChanges.setLikes(Integer.parseInt(likes));
                                            itemForChanges.setDislikes(Integer.parseInt(dislikes));
                                            itemForChanges.setActive(Integer.parseInt(active));

                                            // The row is looked up by object rather than by the
                                            // clicked position, and the post is passed as a
                                            // payload so the adapter can rebind only part of the
                                            // row.
                                            itemAdapter.notifyItemChanged(itemAdapter.getItems().indexOf(itemForChanges), itemForChanges);

                                            // Publishes the new counts to other screens through
                                            // the shared view model.
                                            postModel.getPostForNew().setValue(itemForChanges);
                                        }
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(Call<JsonElement> call, Throwable t) {
                                    Log.d(TAG, "Failed: " + t.getMessage() );
                                }
                            });
                }
            }

            @Override
            public void onDisLikeClick(View v, int position) {
                String apikey = sharedPrefs.getString("apikey", "");
                if(apikey.isEmpty() == false) {
                    final Post itemForChanges = itemAdapter.getItem(position);
                    serverService.like(apikey, itemForChanges.getId(), 1)
                            .enqueue(new Callback<JsonElement>() {
                                @Override
                                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                                    try{
                                        String likes = "";
                                        String dislikes = "";
                                        String active = "-1";
                                        String status = "";

                                        JsonElement jsonElement = response.body();
                                        JSONObject jobject = new JSONObject(jsonElement.toString());

                                        if(jobject.has("status")) {
                                            status = jobject.getString("status");
                                        }
                                        if(jobject.has("likes")) {
                                            likes = jobject.getString("likes");
                                        }
                                        if(jobject.has("dislikes")) {
                                            dislikes = jobject.getString("dislikes");
                                        }
                                        if(jobject.has("active")) {
                                            active = jobject.getString("active");
                                        }

                                        if(status.equals("ok")) {

                                            itemForChanges.setLikes(Integer.parseInt(likes));
                                            itemForChanges.setDislikes(Integer.parseInt(dislikes));
                                            itemForChanges.setActive(Integer.parseInt(active));

                                            itemAdapter.notifyItemChanged(itemAdapter.getItems().indexOf(itemForChanges), itemForChanges);

                                            postModel.getPostForNew().setValue(itemForChanges);
                                        }
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(Call<JsonElement> call, Throwable t) {
                                    Log.d(TAG, "Failed: " + t.getMessage() );
                                }
                            });
                }
            }

            @Override
            public void onFavoriteClick(View v, int position) {
                String apikey = sharedPrefs.getString("apikey", "");

                if(apikey.isEmpty() == false && position >= 0 &&
                        position < itemAdapter.getItemCount()) {
                    final Post itemForChanges = itemAdapter.getItem(position);
                    serverService.favorite(apikey, itemForChanges.getId())
                            .enqueue(new Callback<JsonElement>() {
                                @Override
                                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                                    try{

                                        String status = "";
                                        String message = "";
                                        JsonElement jsonElement = response.body();
                                        JSONObject jobject = new JSONObject(jsonElement.toString());

                                        if(jobject.has("status")) {
                                            status = jobject.getString("status");
                                        }
                                        if(jobject.has("message")) {
                                            message = jobject.getString("message");
                                        }

                                        if(status.equals("ok")) {
                                            // Only an "ok" reply with message "remove" changes
                                            // this list: the favorite flag is cleared, the change
                                            // is published, and the row is dropped.
                                            if(message.equals("remove")) {
                                                itemForChanges.setFavorite(0);

                                                postModel.getPostForNew().setValue(itemForChanges);

                                                // The row is looked up again, since rows can
                                                // move or go while the request runs.
                                                int index = itemAdapter.getItems().indexOf(itemForChanges);
                                                if(index != -1) {
                                                    itemAdapter.removeItem(index);
                                                }

                                                // When the last row goes, the list is reloaded from
                                                // page 1 so that remaining favorites, or the
                                                // no-items view, appear.
                                                if(itemAdapter.getItemCount() == 0) {
                                                    loadFirstPage();
                                                }
                                            }
                                        }
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(Call<JsonElement> call, Throwable t) {
                                    Log.d(TAG, "Failed: " + t.getMessage() );
                                }
                            });
                }
            }

            @Override
            public void onShareClick(View v, int position) {
                View itemView = recyclerView.getLayoutManager()
                        .findViewByPosition(position);
                ImageView imageView = itemView.findViewById(R.id.itemImage);

                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                // Null when writing the file failed; the intent is sent anyway.
                Uri tempImage = saveImage(bitmap);

                Log.d(TAG, itemAdapter.getItem(position).getImage().toString());
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, tempImage);
                share.setType("image/jpeg");
                startActivity(Intent.createChooser(share, getString(R.string.share_title)));
            }

            @Override
            public void onCommentClick(View v, int position) {
                Post post = itemAdapter.getItem(position);
                Integer post_id = post.getId();

                Intent intent = new Intent(getContext (), CommentsActivity.class);
                intent.putExtra("post_id", post_id);
                intent.putExtra("pObj", new Gson().toJson(post));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // Runs before recyclerView is assigned; the response arrives later on the main thread,
        // after this method has finished.
        loadFirstPage();

        linearLayoutManager = new LinearLayoutManagerWrapper(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView =  getView().findViewById(R.id.fav_feedListView);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(itemAdapter);
        // The listener consults isLoading and isLastPage; loadMoreItems raises isLoading itself
        // before requesting, so the flag is set before the request starts.
        recyclerView.addOnScrollListener(new PaginationScrollListener(linearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                isLoading = true;
                loadNextPage();
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

            @Override
            public int getTotalPageCount() {
                return TOTAL_PAGES;
            }
        });
        // Pull-to-refresh already shows its spinner, so it calls doRefresh directly, unlike the
        // reload button.
        swipeRefreshLayout.setOnRefreshListener(() -> doRefresh());
    }

    // Writes the bitmap into the cache dir and returns a shareable content Uri, or null on failure
    private Uri saveImage(Bitmap bitmap) {
        Uri bmpUri = null;

        File imagesFolder = new File(getActivity().getCacheDir(), "images");
        try {
            imagesFolder.mkdirs();
            // A fixed file name, so each share overwrites the previous image.
            File sharedImage = new File(imagesFolder, "shared_image.png");

            try (FileOutputStream out = new FileOutputStream(sharedImage)) {
                // PNG is lossless and ignores the quality argument of 90.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
            }

            // Must match a FileProvider authority declared for the app; otherwise getUriForFile
            // throws IllegalArgumentException, which this catch does not handle.
            String FILE_AUTHORITY = "org.zalnolio.naildesign";
            bmpUri = FileProvider.getUriForFile(getActivity(), FILE_AUTHORITY, sharedImage);
        } catch (IOException e) {
            Log.d(TAG, "IOException while trying to write file for sharing: " + e.getMessage());
        }
        return bmpUri;
    }

    /**
     * Used by the reload button: turns on the refresh spinner first, since only a swipe turns it
     * on by itself.
     */
    private void reloadFeed() {
        swipeRefreshLayout.setRefreshing(true);
        doRefresh();
    }

    /**
     * Called after the first page arrives; it behaves like the adapter observer's checkEmpty.
     */
    public void checkEmpty() {

        if(itemAdapter.getShowRetry() == false && itemAdapter.getItemCount() == 0){
            noitemsView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility( View.GONE);
        }

        if(itemAdapter.getItemCount() > 0 && itemAdapter.getShowRetry() == false) {
            noitemsView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the list and reloads from page 1. The request still running is cancelled first, so
     * its posts are not appended to the new list.
     */
    private void doRefresh() {

        // isExecuted is true once the call was enqueued; cancelling makes its onFailure see
        // isCanceled and return early, leaving the new load's UI alone.
        if(favoritesCall != null && favoritesCall.isExecuted()) {
            favoritesCall.cancel();
        }

        // The backing list is cleared directly, so notifyDataSetChanged is what updates the view.
        itemAdapter.getItems().clear();
        itemAdapter.notifyDataSetChanged();
        // The cancelled page's loading footer went with the rows.
        itemAdapter.removeLoadingFooter();

        loadFirstPage();
    }

    /**
     * Builds a new favorites request for the current value of currentPage and keeps it in
     * favoritesCall. A missing apikey is sent as an empty string.
     */
    private Call<Posts> callFavorites() {
        // A missing apikey is sent as an empty string rather than skipping the request.
        String apikey = sharedPrefs.getString("apikey", "");
        favoritesCall = serverService.getFavorites(apikey, currentPage);
        return favoritesCall;
    }

    /**
     * The null check covers calls made before onActivityCreated assigns recyclerView.
     */
    public void scrollTop() {
        if(recyclerView != null) {
            recyclerView.getLayoutManager().scrollToPosition(0);
        }
    }

    /**
     * Inserts a post at the top, scrolls there, and bumps currentPage when the count crosses a
     * page boundary.
     */
    public void addObj(Post post) {

        itemAdapter.addToStart(post, new Runnable() {
            @Override
            public void run() {
                scrollTop();
            }
        });

        // count page
        if(itemAdapter.getItemCount() % PERPAGE == 1) {
            currentPage++;
        }
    }

    /**
     * With no rows, emptyView replaces the list; with rows, the list stays and a retry row is
     * added unless one is already shown.
     */
    private void problemConnection() {
        emptyView.setVisibility((itemAdapter.getItemCount() == 0) ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility( (itemAdapter.getItemCount() > 0) ? View.VISIBLE : View.GONE);

        if(itemAdapter.getItemCount() > 0 && itemAdapter.getShowRetry() == false) {
            itemAdapter.showRetry(true, getActivity().getString(R.string.message_problem_with_internet));
        }
    }

    /**
     * Removes the row with the post's id, if any, and may step currentPage back.
     */
    public void removeObj(Post post) {
        int postId = post.getId();
        Integer index = -1;
        for(int i = 0; i < itemAdapter.getItems().size(); i++){
            if(itemAdapter.getItem(i).getId() == postId){
                index = i;
                break;
            }
        }

        if(index != -1) {
            itemAdapter.removeItem(index);

            // off page
            if (itemAdapter.getItemCount() > 0 && itemAdapter.getItemCount() % PERPAGE == 1) {
                currentPage--;
            }
        }
    }

    /**
     * Requests page 1 and appends its posts. It does not clear the list, so callers call it only
     * when the list is empty, as doRefresh and the favorite-removal path do.
     */
    private void loadFirstPage() {

        currentPage = PAGE_START;
        isLoading = false;

        callFavorites().enqueue(new Callback<Posts>() {
            @Override
            public void onResponse(Call<Posts> call, Response<Posts> response) {
                // Logs whether OkHttp served the response from the disk cache or from the network.
                Log.i(TAG, "onResponse: " + (response.raw().cacheResponse() != null ? "Cache" : "Network"));

                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility( View.VISIBLE);

                List<Post> results = fetchResults(response);
                if(results != null) {
                    itemAdapter.addAll(results);

                    // An empty first page leaves currentPage at 1, which keeps loadNextPage from
                    // requesting anything.
                    if (results.size() > 0) {
                        currentPage++;
                    }
                    checkEmpty();
                } else {
                    checkEmpty();
                }
            }

            @Override
            public void onFailure(Call<Posts> call, Throwable t) {
                // A request cancelled by doRefresh ends here; returning keeps it from stopping the
                // spinner of the load that replaced it.
                if(call.isCanceled()) return;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

                problemConnection();
            }
        });
    }

    /**
     * Hides any retry row and adds the loading footer before the request, so the footer shows
     * while it runs.
     */
    private void loadNextPage() {

        itemAdapter.showRetry(false, null);
        itemAdapter.addLoadingFooter();

        // When currentPage is still 1, no request is made.
        if(currentPage > 1) {
            callFavorites().enqueue(new Callback<Posts>() {
                @Override
                public void onResponse(Call<Posts> call, Response<Posts> response) {
                    List<Post> results = fetchResults(response);
                    // The footer is removed before the results are added, so new rows follow the
                    // existing ones.
                    itemAdapter.removeLoadingFooter();
                    isLoading = false;

                    if (results != null) {
                        itemAdapter.addAll(results);
                        // An empty page leaves currentPage unchanged, so the next scroll asks for
                        // the same page again.
                        if (results.size() > 0) {
                            currentPage++;
                        }
                    }
                }

                @Override
                public void onFailure(Call<Posts> call, Throwable t) {
                    // Requests cancelled by doRefresh leave the UI alone.
                    if(call.isCanceled()) return;
                    progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    isLoading = false;

                    problemConnection();
                }
            });
        }
    }

    /**
     * Returns the page's posts, or null when Retrofit gives no body, as for an unsuccessful HTTP
     * status.
     */
    private List<Post> fetchResults(Response<Posts> response) {
        Posts posts = response.body();
        if(posts != null) {
            return posts.getData();
        } else {
            return null;
        }
    }
}
