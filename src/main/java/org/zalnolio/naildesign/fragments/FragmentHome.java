/*
 * Shows a feed of posts in a RecyclerView, loading it page by page from the server through
 * ServerService. When the "inAppStatus" preference is empty, it appends an ad item after each
 * non-empty page. onActivityCreated wires the views, the PostsAdapter click listener and the
 * scroll listener, then starts the first page. loadFirstPage and loadNextPage share currentPage,
 * isLoading and postsCall, and doRefresh clears the list before loading again. Like, dislike and
 * favorite clicks update the clicked Post from the server's reply and pass it on through the
 * shared PostViewModel or the OnFavoriteListener, while edits made elsewhere arrive through
 * getPostForNew.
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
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

public class FragmentHome extends Fragment {
    /**
     * Tag used for every Log call in this class.
     */
    private static final String TAG = "NDE";
    private static final int PAGE_START = 1;
    /**
     * Only handed to the scroll listener through getTotalPageCount; no other code in this class
     * reads it.
     */
    private static final int TOTAL_PAGES = 500;
    private ProgressBar progressBar;
    private RelativeLayout emptyView;
    private MaterialButton reloadButton;
    /**
     * Set true by the scroll listener before it calls loadNextPage, and set false again by
     * loadFirstPage and by both loadNextPage callbacks.
     */
    private boolean isLoading = false;
    /**
     * Never changed in this class, so the scroll listener always sees false here.
     */
    private boolean isLastPage = false;
    /**
     * Page number sent by callPostsApi; it moves forward only after a response with at least one
     * post, so an empty or failed page is asked for again on the next load.
     */
    private int currentPage = PAGE_START;
    private PostsAdapter itemAdapter;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ServerService serverService;
    // The last page request built, so a refresh can cancel the one still running.
    private Call<Posts> postsCall;
    private SharedPreferences sharedPrefs;
    private PostViewModel postModel;
    /**
     * Request code passed to startActivityForResult in showPreview and matched in
     * onActivityResult.
     */
    private static int ACTION_SHOW_PREVIEW = 1001;
    /**
     * Result code the preview screen must return for a close to be counted.
     */
    private static int ACTION_CLOSE = 1002;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Starts equal to fullPerCount, so 5 % 5 == 0 and the first closed preview already triggers
     * the broadcast; every closed preview counts, so it comes again on every fifth after that.
     */
    private int previewCounter = 5;
    /**
     * Divisor for previewCounter; a broadcast is sent when the counter is a multiple of this
     * value.
     */
    private int fullPerCount = 5;
    /**
     * Written in onImageClick; nothing in this class reads it.
     */
    private int curPosition = 0;
    /**
     * May be null; each use checks it first, so favorite changes are simply not reported without a
     * listener.
     */
    private OnFavoriteListener mCallback;

    /**
     * Told when a favorite toggle made from this feed succeeds on the server, with the Post
     * already updated.
     */
    public interface OnFavoriteListener{
        public void onAddFavorite(Post mPost);
        public void onRemoveFavorite(Post mPost);
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setOnFavoriteListener(OnFavoriteListener listener){
        mCallback = listener;
    }

    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        // The "PREF" preferences hold the "apikey", "inAppStatus" and "showFull" values read
        // throughout this class.
        this.sharedPrefs = getActivity().getSharedPreferences("PREF", Context.MODE_PRIVATE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        // This is a process-wide static flag that lets compat views load vector drawables from
        // resources, not a setting of this view alone.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a preview opened by showPreview and closed with ACTION_CLOSE is counted; other
        // results are ignored.
        if(requestCode == ACTION_SHOW_PREVIEW && resultCode == ACTION_CLOSE){
            // Any non-empty inAppStatus skips both the broadcast and the counting.
            if(this.sharedPrefs.getString("inAppStatus", "").equals("")){
                // A missing "showFull" key reads as 0, which allows counting.
                int showFull = this.sharedPrefs.getInt("showFull", 0);
                if(showFull == 0) {
                    // With fullPerCount 5: counter 5 sends and becomes 6, counters 6 to 9 only
                    // count, and 10 sends again.
                    if(this.previewCounter%this.fullPerCount == 0){
                        // Show full
                        Intent intent = new Intent("showFull");
                        // The broadcast reaches only receivers registered in this process for the
                        // "showFull" action.
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    }
                    // The counter advances only inside the showFull == 0 branch, so closes made
                    // while "showFull" is non-zero do not count toward the next broadcast.
                    this.previewCounter += 1;
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The service must exist before loadFirstPage runs further down.
        this.serverService = ServerApi.getClient(getActivity()).create(ServerService.class);
        // getView() is non-null here because onCreateView returned the inflated root.
        this.progressBar = getView().findViewById(R.id.main_progress);
        this.swipeRefreshLayout = getView().findViewById(R.id.main_swiperefresh);
        this.emptyView = getView().findViewById(R.id.emptyView);
        this.reloadButton = getView().findViewById(R.id.newReload);

        this.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadFeed();
            }
        });

        // The adapter is created before the first request so the response always has a list to
        // fill.
        this.itemAdapter = new PostsAdapter(getActivity());
        itemAdapter.setRetryCallback(new PaginationAdapterCallback() {
            @Override
            public void retryPageLoad() {
                // Triggered from the adapter's retry footer; it requests currentPage again, which
                // a failure did not advance.
                loadNextPage();
            }
        });
        // Scoped to the activity, so other fragments of the same activity get the same
        // PostViewModel and its live data.
        postModel = ViewModelProviders.of(getActivity()).get(PostViewModel.class);
        this.itemAdapter.setOnClickListener(new PostsAdapter.ItemClickListener() {
            @Override
            public void onImageClick(View v, int position) {
                curPosition = position;
                showPreview(position);
            }

            @Override
            public void onLikeClick(View v, final int position) {
                // Without a stored apikey the click does nothing and no request is sent.
                String apikey = sharedPrefs.getString("apikey", "");
                if(!"".equals(apikey)){
                    final Post mPost = itemAdapter.getItem(position);
                    // The third argument is 0 for a like; onDisLikeClick sends 1 to the same
                    // endpoint.
                    serverService.like(apikey, mPost.getId(), 0).enqueue(new Callback<JsonElement>() {
                        @Override
                        public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                            try {
                                // A failed HTTP status gives a null body, so toString throws, and
                                // the catch below only prints the trace.
                                JsonElement jsonElement = response.body();
                                JSONObject reader = new JSONObject(jsonElement.toString());
                                String status = reader.has("status") ? reader.getString("status") : "";
                                String likes = reader.has("likes") ? reader.getString("likes") : "";
                                String dislikes = reader.has("dislikes") ? reader.getString("dislikes") : "";
                                // A missing "active" becomes -1. A missing "likes" or "dislikes"
                                // stays "", and parseInt then throws before the row is redrawn; if
                                // only "dislikes" is missing, the new likes count is already set
                                // on the Post.
                                String active = reader.has("active") ? reader.getString("active") : "-1";
                                if (status.equals("ok")) {
                                    // The post was taken when the click happened, and its row is
                                    // looked up again, since the list may have been refreshed
                                    // before the response arrives.
                                    mPost.setLikes(Integer.parseInt(likes));
                                    mPost.setDislikes(Integer.parseInt(dislikes));
                                    mPost.setActive(Integer.parseInt(active));
                                    // Passing the Post as payload asks the adapter for a partial
                                    // rebind of that row rather than a full one.
                                    itemAdapter.notifyItemChanged(itemAdapter.getItems().indexOf(mPost), mPost);
                                    // Retrofit delivers callbacks on the main thread on Android,
                                    // so setValue is allowed here.
                                    postModel.getPostForFav().setValue(mPost);
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonElement> call, Throwable t) {
                            Log.d(TAG, "Failed: " + t.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onDisLikeClick(View v, final int position) {
                String apikey = sharedPrefs.getString("apikey", "");
                if(!"".equals(apikey)){
                    final Post mPost = itemAdapter.getItem(position);
                    // Same handling as onLikeClick, with 1 as the third argument.
                    serverService.like(apikey, mPost.getId(), 1).enqueue(new Callback<JsonElement>() {
                        @Override
                        public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                            try {
                                JsonElement jsonElement = response.body();
                                JSONObject reader = new JSONObject(jsonElement.toString());
                                String status = reader.has("status") ? reader.getString("status") : "";
                                String likes = reader.has("likes") ? reader.getString("likes") : "";
                                String dislikes = reader.has("dislikes") ? reader.getString("dislikes") : "";
                                String active = reader.has("active") ? reader.getString("active") : "-1";
                                if (status.equals("ok")) {
                                    mPost.setLikes(Integer.parseInt(likes));
                                    mPost.setDislikes(Integer.parseInt(dislikes));
                                    mPost.setActive(Integer.parseInt(active));
                                    itemAdapter.notifyItemChanged(itemAdapter.getItems().indexOf(mPost), mPost);
                                    postModel.getPostForFav().setValue(mPost);
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonElement> call, Throwable t) {
                            Log.d(TAG, "Failed: " + t.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onFavoriteClick(View v, final int position) {
                String apikey = sharedPrefs.getString("apikey", "");
                if(!"".equals(apikey)){
                    final Post mPost = itemAdapter.getItem(position);
                    // The same call toggles the favorite, and the server's "message" says which
                    // way it went.
                    serverService.favorite(apikey, mPost.getId()).enqueue(new Callback<JsonElement>() {
                        @Override
                        public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                            try {
                                JsonElement jsonElement = response.body();
                                JSONObject reader = new JSONObject(jsonElement.toString());
                                String status = reader.has("status") ? reader.getString("status") : "";
                                String message = reader.has("message") ? reader.getString("message") : "";
                                if (status.equals("ok")) {
                                    // Only "add" and "remove" change anything; any other message
                                    // with status "ok" is ignored.
                                    if (message.equals("add")) {
                                        mPost.setFavorite(1);
                                        itemAdapter.notifyItemChanged(itemAdapter.getItems().indexOf(mPost), mPost);
                                        if(mCallback != null) mCallback.onAddFavorite(mPost);
                                    }
                                    if (message.equals("remove")) {
                                        mPost.setFavorite(0);
                                        itemAdapter.notifyItemChanged(itemAdapter.getItems().indexOf(mPost), mPost);
                                        if(mCallback != null) mCallback.onRemoveFavorite(mPost);
                                    }
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonElement> call, Throwable t) {
                            Log.d(TAG, "Failed: " + t.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onShareClick(View v, int position) {
                try {
                    RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                    // Returns null when the row is scrolled off screen, and the
                    // NullPointerException that follows is caught below.
                    View view = manager.findViewByPosition(position);
                    // Shares the bitmap already shown in the row, so a drawable that is not a
                    // BitmapDrawable ends in a caught ClassCastException.
                    Bitmap bitmap = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.itemImage)).getDrawable()).getBitmap();
                    Uri mUri = saveImage(bitmap);
                    Log.d(TAG, itemAdapter.getItem(position).getImage());
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, mUri);
                    shareIntent.setType("image/jpeg");
                    // The chooser lets the user pick the target app, titled with share_title.
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onCommentClick(View v, int position) {
                Post mPost = itemAdapter.getItem(position);
                Integer post_id = mPost.getId();
                Intent intent = new Intent(getContext(), CommentsActivity.class);
                // Both the id and the whole Post serialized by Gson are passed, so
                // CommentsActivity can show the post without fetching it.
                intent.putExtra("post_id", post_id);
                String pObj = new Gson().toJson(mPost);
                intent.putExtra("pObj", pObj);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // Safe before recyclerView is assigned below, because the response callback runs on the
        // main thread only after this method returns.
        this.loadFirstPage();
        // Vertical, not reversed; the same manager is given to the scroll listener to find the
        // last visible row.
        this.linearLayoutManager = new LinearLayoutManagerWrapper(getActivity(), RecyclerView.VERTICAL, false);
        this.recyclerView = getView().findViewById(R.id.feedListView);
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.recyclerView.setAdapter(itemAdapter);
        this.recyclerView.setDrawingCacheEnabled(true);
        this.recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        this.recyclerView.addOnScrollListener(new PaginationScrollListener(this.linearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                // Setting isLoading before the call keeps a burst of scroll events from starting
                // more than one page load.
                if(!isLoading){
                    isLoading = true;
                    loadNextPage();
                }
            }

            @Override
            public boolean isLastPage() {
                return FragmentHome.this.isLastPage;
            }

            @Override
            public boolean isLoading() {
                return FragmentHome.this.isLoading;
            }

            @Override
            public int getTotalPageCount() {
                return TOTAL_PAGES;
            }
        });
        // A swipe clears the list and loads page one again through doRefresh.
        swipeRefreshLayout.setOnRefreshListener(this::doRefresh);

        // Bound to the view's lifecycle, so the observer goes away when the view is destroyed and
        // is not added twice after the view is recreated.
        this.postModel.getPostForNew().observe(getViewLifecycleOwner(), new Observer<Post>() {
            @Override
            public void onChanged(@Nullable Post mPost) {
                // The value is unboxed to int, so the == test below compares id values.
                int mPostId = mPost.getId();
                Post itemForChanges = null;
                Integer position = -1;
                for(int i = 0; i < itemAdapter.getItems().size(); i++){
                    // Null entries are skipped so they cannot throw, and only the first post with
                    // the same id is updated.
                    if(itemAdapter.getItem(i) != null && itemAdapter.getItem(i).getId() == mPostId){
                        itemForChanges = itemAdapter.getItem(i);
                        position = i;
                        break;
                    }
                }
                if(itemForChanges != null){
                    // Fields are copied onto the existing item instead of replacing it, so other
                    // code holding that Post sees the change too.
                    itemForChanges.setLikes(mPost.getLikes());
                    itemForChanges.setDislikes(mPost.getDislikes());
                    itemForChanges.setActive(mPost.getActive());
                    itemForChanges.setFavorite(mPost.getFavorite());
                    itemForChanges.setComments(mPost.getComments());
                    // No payload is given here, so the row is fully rebound.
                    itemAdapter.notifyItemChanged(position);
                }
            }
        });
    }

    private void showPreview(int position){
        // Opened for a result so that a close comes back to onActivityResult and counts toward the
        // "showFull" broadcast.
        Intent intent = new Intent(getContext(), PreviewActivity.class);
        intent.putExtra("imageUrl", itemAdapter.getItem(position).getImage());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, ACTION_SHOW_PREVIEW);
        Bundle mBundle = new Bundle();
        mBundle.putString("show_preview", "preview");
        // Logs a "showPreview" analytics event each time a preview is opened.
        mFirebaseAnalytics.logEvent("showPreview", mBundle);
    }

    /**
     * Returns a content URI for the bitmap, or null if writing fails with an IOException.
     */
    private Uri saveImage(Bitmap image) {
        Uri imageUrl = null;
        File imagesFolder = new File(getActivity().getCacheDir(), "images");
        try {
            imagesFolder.mkdirs();
            // The same file name is used for every share, so each share overwrites the previous
            // image.
            File file = new File(imagesFolder, "shared_image.png");
            try (FileOutputStream stream = new FileOutputStream(file)) {
                // The bytes are JPEG at quality 100, matching the "image/jpeg" type that
                // onShareClick sets.
                image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.flush();
            }
            // FileProvider throws IllegalArgumentException when this authority or path is not
            // configured; that is not caught here and reaches onShareClick's catch.
            imageUrl = FileProvider.getUriForFile(getActivity(), "org.zalnolio.naildesign", file);
        } catch (IOException e) {
            Log.d(TAG, "IOException while trying to write file for sharing: " + e.getMessage());
        }
        return imageUrl;
    }

    /**
     * Cancels the page request still running, so its posts are not appended to the new list.
     * After the list is cleared, loadFirstPage restarts from PAGE_START.
     */
    private void doRefresh() {
        // isExecuted is true once the call has been enqueued, so a request that was only built is
        // not cancelled.
        if(postsCall != null && postsCall.isExecuted()){
            postsCall.cancel();
        }
        // The adapter's backing list is cleared directly, so notifyDataSetChanged is needed to
        // redraw the emptied list.
        this.itemAdapter.getItems().clear();
        this.itemAdapter.notifyDataSetChanged();
        // The cancelled page's loading footer went with the rows.
        this.itemAdapter.removeLoadingFooter();
        loadFirstPage();
    }

    private void reloadFeed(){
        // Shows the swipe spinner for button-started reloads too; the loadFirstPage callbacks hide
        // it again.
        this.swipeRefreshLayout.setRefreshing(true);
        doRefresh();
    }

    /**
     * With no rows, shows the empty view and its reload button. With rows, keeps the list visible
     * and adds the retry footer once.
     */
    private void problemConnection(){
        // A detached fragment has no activity, and getString below would need one.
        if(getActivity() == null) return;
        this.emptyView.setVisibility(itemAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        this.recyclerView.setVisibility(itemAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        if(this.itemAdapter.getItemCount() > 0){
            if(!this.itemAdapter.getShowRetry()){
                this.itemAdapter.showRetry(true, getString(R.string.message_problem_with_internet));
            }
        }
    }

    /**
     * Building a Call does not send it; callers must enqueue the returned call, and postsCall is
     * overwritten each time.
     */
    private Call<Posts> callPostsApi(){
        String apikey = this.sharedPrefs.getString("apikey", "");
        // Sends the app token from resources, the user's apikey (empty when none is stored) and
        // the current page.
        this.postsCall = this.serverService.getPosts(getString(R.string.api_token), apikey, this.currentPage);
        return this.postsCall;
    }

    /**
     * Public for the host; before onActivityCreated, recyclerView is null and nothing happens.
     */
    public void scrollTop(){
        try {
            if (this.recyclerView != null) this.recyclerView.getLayoutManager().scrollToPosition(0);
        }catch (NullPointerException npe){}
    }

    /**
     * Does nothing until onActivityCreated has set recyclerView; any NullPointerException during
     * the refresh is swallowed.
     */
    public void reload(){
        try {
            if (this.recyclerView != null) this.doRefresh();
        }catch (NullPointerException npe){}
    }

    private void loadFirstPage() {
        // Resets paging so a refresh always starts again from PAGE_START.
        currentPage = PAGE_START;
        isLoading = false;
        callPostsApi().enqueue(new Callback<Posts>() {
            @Override
            public void onResponse(Call<Posts> call, Response<Posts> response) {
                // OkHttp sets cacheResponse when the reply came from its HTTP cache, which this
                // log line reports.
                Log.i(TAG, "onResponse: " + (response.raw().cacheResponse() != null ? "Cache" : "Network"));
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                // Null when the body is null, for example on an error status; then nothing is
                // added and the views keep their visibility.
                List<Post> results = fetchResults(response);
                if(results != null){
                    itemAdapter.addAll(results);
                    emptyView.setVisibility(itemAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    recyclerView.setVisibility(itemAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
                    if(results.size() > 0){
                        // Only a page with posts advances the counter, so an empty first page is
                        // requested again on the next load.
                        currentPage += 1;
                        // Append an ad item after the page for users without an in-app purchase
                        if(getContext() != null && sharedPrefs.getString("inAppStatus", "").equals("")) {
                            // Id -1 and type 100 mark the ad item; for any post whose id is not
                            // -1, the id keeps the getPostForNew lookup from matching the ad.
                            Post mPost = new Post();
                            mPost.setId(-1);
                            mPost.setType(100);
                            AdView mAdView = new AdView(getContext());
                            mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                            mAdView.setAdUnitId(getResources().getString(R.string.nail_feed));
                            mAdView.loadAd(new AdRequest.Builder().addTestDevice("21C533C0714D7ECC3583CD61A4DE23B5").build());
                            // Both listener methods are empty, so the outcome of the ad load does
                            // not change the list.
                            mAdView.setAdListener(new AdListener(){
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                }
                            });
                            mPost.adsView = mAdView;
                            itemAdapter.add(mPost);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Posts> call, Throwable t) {
                // Calls cancelled by doRefresh return here, so they don't hide the spinner or show
                // an error over the new load.
                if(call.isCanceled()) return;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                problemConnection();
            }
        });
    }

    private void loadNextPage() {
        if(!callPostsApi().isExecuted()){
            // Hides any retry footer and shows the loading footer before the request goes out; the
            // response or failure takes it down again.
            this.itemAdapter.showRetry(false, null);
            this.itemAdapter.addLoadingFooter();
            callPostsApi().enqueue(new Callback<Posts>() {
                @Override
                public void onResponse(Call<Posts> call, Response<Posts> response) {
                    List<Post> results = fetchResults(response);
                    // The footer is removed before results are appended, so it never stays between
                    // rows.
                    itemAdapter.removeLoadingFooter();
                    // Reset on every response, including empty ones, so scrolling can ask again.
                    isLoading = false;
                    if(results != null){
                        itemAdapter.addAll(results);
                        if(results.size() > 0){
                            currentPage += 1;
                            // Append an ad item after the page for users without an in-app purchase
                            if(getContext() != null && sharedPrefs.getString("inAppStatus", "").equals("")) {
                                Post mPost = new Post();
                                mPost.setId(-1);
                                mPost.setType(100);
                                AdView mAdView = new AdView(getContext());
                                mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                                mAdView.setAdUnitId(getResources().getString(R.string.nail_feed));
                                mAdView.loadAd(new AdRequest.Builder().addTestDevice("21C533C0714D7ECC3583CD61A4DE23B5").build());
                                mAdView.setAdListener(new AdListener(){
                                    @Override
                                    public void onAdLoaded() {
                                        super.onAdLoaded();
                                    }

                                    @Override
                                    public void onAdFailedToLoad(int errorCode) {
                                    }
                                });
                                mPost.adsView = mAdView;
                                itemAdapter.add(mPost);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<Posts> call, Throwable t) {
                    if(call.isCanceled()) return;
                    progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    // Clearing the flag lets the retry footer or later scrolling request the same
                    // page again, since currentPage was not advanced.
                    isLoading = false;
                    problemConnection();
                }
            });
        }
    }

    /**
     * Unwraps the page; returns null for a missing body so callers can skip adding rows.
     */
    private List<Post> fetchResults(Response<Posts> response) {
        Posts posts = response.body();
        if(posts != null){
            return posts.getData();
        }
        return null;
    }
}
