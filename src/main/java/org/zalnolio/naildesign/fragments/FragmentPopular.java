/*
 * Shows a paged feed of posts fetched from the server with the chosen sort and period, in a
 * RecyclerView whose PostsAdapter also holds ad rows, a loading footer and a retry row.
 * loadFirstPage runs once the activity is created, and the scroll listener calls loadNextPage near
 * the end of the list; both share currentPage, isLoading and postsCall, and doRefresh cancels,
 * clears and starts again from page 1. Like, dislike and favorite taps send a server call and, on
 * an "ok" reply, update the same Post in place and pass it on through the activity-scoped
 * PostViewModel or the OnFavoriteListener. Posts changed on other screens come back through the
 * view model's getPostForNew and are merged into matching rows. Closing the preview screen counts
 * views and broadcasts "showFull" on a fixed cycle.
 */
package org.zalnolio.naildesign.fragments;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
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

public class FragmentPopular extends Fragment {

    /**
     * Tag for every Log call in this fragment.
     */
    private static final String TAG = "NDE";
    /**
     * Holds posts plus ad rows, the loading footer and the retry row; created in onActivityCreated
     * before the first page is requested.
     */
    private PostsAdapter itemAdapter;
    private RecyclerView recyclerView;
    /**
     * Visible only when the adapter has no items after a load or a failed request; it holds the
     * reload button.
     */
    private RelativeLayout emptyView;
    private ProgressBar progressBar;
    private MaterialButton reloadButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Starts at 5 so the first counted preview close already hits 5 % 5 == 0 and broadcasts; the
     * counter then goes to 6, and 6 to 9 pass silently, so broadcasts come on the 1st, 6th, 11th
     * counted close.
     */
    private int previewCounter = 5; //каждый 5-й просмотр показываем полную версию
    /**
     * Divisor for previewCounter; a value of 0 would make the modulo throw ArithmeticException.
     */
    private int fullPerCount = 5; //каждый 5-й просмотр показываем полную версию
    private int curPosition = 0; // текущая позиция из постов по которой кликнули
    /**
     * Request code passed by showPreview to startActivityForResult and matched in
     * onActivityResult.
     */
    private static int ACTION_SHOW_PREVIEW=1001;
    /**
     * Result code PreviewActivity must return for a close to be counted.
     */
    private static int ACTION_CLOSE = 1002;
    /**
     * The "PREF" file, read for "apikey", "inAppStatus" and "showFull".
     */
    private SharedPreferences sharedPrefs;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Scoped to the activity, so other fragments of the same activity see the same LiveData: this
     * one publishes to getPostForFav and observes getPostForNew.
     */
    private PostViewModel postModel;

    //интерфейс для добавления в избранное (передаём в родительскую активити)
    public interface OnFavoriteListener {
        /**
         * Called only after the server answers "ok" with message "add".
         */
        public void onAddFavorite(Post post);

        /**
         * Called only after the server answers "ok" with message "remove".
         */
        public void onRemoveFavorite(Post post);
    }
    /**
     * May be null; each use checks it before calling.
     */
    private OnFavoriteListener mCallback;

    // Index from which pagination should start
    private static final int PAGE_START = 1;

    // Indicates if footer loading view ("downloading more data") is
    // currently shown
    private boolean isLoading = false;

    // If current page is the last page (Pagination will stop after this
    // page load)
    private boolean isLastPage = false;

    // total no .of pages to load
    private static final int TOTAL_PAGES =500;

    // indicates the current page which Pagination is fetching.
    private int currentPage = PAGE_START;

    /**
     * Created in onActivityCreated; every request path uses it, so none may run before that.
     */
    private ServerService serverService;

    // The last page request built, so a refresh can cancel the one still running.
    private Call<Posts> postsCall;

    /**
     * The same instance is given to the RecyclerView and to PaginationScrollListener, which reads
     * scroll positions from it.
     */
    private LinearLayoutManager linearLayoutManager;

    private TextView sortLabel;
    private TextView periodLabel;
    private LinearLayout sortLinearLayout;
    private LinearLayout periodLinearLayout;
    /**
     * Labels for the period dialog; periodValue and tmpPeriodValue index into it.
     */
    private String[] periodItems;
    /**
     * Labels for the sort dialog; sortValue and tmpSortValue index into it.
     */
    private String[] sortItems;

    /**
     * Index into sortItems, also sent as the sort parameter of getPostsFilter; 0 selects the first
     * entry.
     */
    private int sortValue = 0;
    /**
     * Index into periodItems, also sent as the period parameter; 1 selects the second entry, so
     * the array needs at least two items.
     */
    private int periodValue = 1;

    /**
     * Holds the dialog choice until OK is pressed. Cancel leaves sortValue unchanged; each time
     * the dialog opens this field starts again from sortValue.
     */
    private int tmpSortValue = 0;
    /**
     * Dialog choice for the period, kept apart from periodValue the same way tmpSortValue is kept
     * from sortValue.
     */
    private int tmpPeriodValue = 1;

    /**
     * Expanded again by scrollTop so the toolbar shows when jumping to the top.
     */
    private AppBarLayout appBarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is attached in onCreate, so getActivity is available here.
        sharedPrefs = getActivity().getSharedPreferences("PREF", Context.MODE_PRIVATE);
        // Used by showPreview to log the "showPreview" event.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_popular, container, false);
        // This setting is static for AppCompat, so it affects the whole process, not just this
        // view.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        //!! для тулбара можно с этим поигрывать
        return view;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Counts a close only when all four hold: the preview request code, the ACTION_CLOSE
        // result, an empty stored "inAppStatus" and a stored "showFull" of 0, which is also the
        // default when the key is missing.
        if (requestCode == ACTION_SHOW_PREVIEW && resultCode==ACTION_CLOSE && sharedPrefs.getString("inAppStatus","").equals("") && sharedPrefs.getInt("showFull",0) == 0 ) {
            if(previewCounter % fullPerCount == 0) {
                Intent intent = new Intent("showFull");
                // Goes only to receivers in this app registered for the "showFull" action.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                previewCounter++;
            } else {
                previewCounter++;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //получаем сервис
        serverService = ServerApi.getClient(getActivity()).create(ServerService.class);

        // Views are looked up through getView(), which onCreateView has already returned.
        progressBar = getView().findViewById(R.id.main_progress);
        swipeRefreshLayout = getView().findViewById(R.id.main_swiperefresh);

        // фильтр по периоду и сортировка
        periodItems = getResources().getStringArray(R.array.periodArray );
        sortItems = getResources().getStringArray(R.array.sortArray );

        emptyView = getView().findViewById(R.id.emptyView);
        reloadButton = getView().findViewById(R.id.newReload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadFeed();
            }
        });

        // нужен чтоб скролить наверх
        appBarLayout = getView().findViewById(R.id.appBarLayout);

        itemAdapter = new PostsAdapter(getActivity());

        sortLinearLayout = getView().findViewById(R.id.filterSort);
        periodLinearLayout = getView().findViewById(R.id.filterPeriod);
        sortLabel = getView().findViewById(R.id.sortLabel);
        periodLabel = getView().findViewById(R.id.preriodLabel);

        // Labels show the default choices; each array must be longer than the index used.
        sortLabel.setText(sortItems[sortValue]);
        periodLabel.setText(periodItems[periodValue]);

        sortLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts from the choice shown, so OK without a tap keeps it.
                tmpSortValue = sortValue;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.sort_by));
                // The current sortValue is shown checked; tapping an item only changes
                // tmpSortValue.
                builder.setSingleChoiceItems(sortItems, sortValue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        tmpSortValue = item;
                    }
                });
                builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Commit happens only on OK, and doRefresh then reloads from page 1 with
                        // the new sort.
                        sortValue = tmpSortValue;
                        sortLabel.setText(sortItems[tmpSortValue]);
                        //перезагружаем список с новым фильтром
                        doRefresh();
                    }
                });
                // A null listener just dismisses the dialog, so sortValue and the list stay as
                // they were.
                builder.setNegativeButton(getString(R.string.Cancel), null);
                builder.show();
            }
        });


        periodLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the sort dialog: start from the shown period, commit on OK,
                // refresh.
                tmpPeriodValue = periodValue;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.period));
                builder.setSingleChoiceItems(periodItems, periodValue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        tmpPeriodValue = item;
                    }
                });
                builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        periodValue = tmpPeriodValue;
                        periodLabel.setText(periodItems[tmpPeriodValue]);
                        //перезагружаем список с новым фильтром
                        doRefresh();
                    }
                });
                builder.setNegativeButton(getString(R.string.Cancel), null);
                builder.show();
            }
        });

        // The adapter's retry row calls this to request the page that failed again.
        itemAdapter.setRetryCallback(new PaginationAdapterCallback() {
            @Override
            public void retryPageLoad() {
                loadNextPage();
            }
        });

        // Taken from the activity, not the fragment, so the same instance is shared across the
        // activity's fragments.
        postModel = ViewModelProviders.of(getActivity()).get(PostViewModel.class);
        itemAdapter.setOnClickListener(new PostsAdapter.ItemClickListener() {
            @Override
            public void onImageClick(View view, int position) {
                // для показа полной картинки
                curPosition=position;
                showPreview(position);
            }

            @Override
            public void onLikeClick(View view, int position) {
                // Voting needs a stored api key; with an empty key the tap does nothing.
                String sApiKey = sharedPrefs.getString("apikey","");
                if(!sApiKey.equals("")) {
                    final Post post = itemAdapter.getItem(position);
                    // The third argument is 0 for a like here and 1 for a dislike in
                    // onDisLikeClick.
                    Call<JsonElement> call = serverService.like(sApiKey, post.getId(), 0);
                    call.enqueue(new Callback<JsonElement>() {
                        @Override
                        public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                            try {
                                JsonElement jsonElement = response.body();
                                // A null body throws NullPointerException here and a missing likes
                                // or dislikes field makes parseInt fail on ""; both land in the
                                // catch, so the row stays unchanged.
                                JSONObject root = new JSONObject(jsonElement.toString());
                                String status = root.has("status") ? root.getString("status") : "";
                                String likes = root.has("likes") ? root.getString("likes") : "";
                                String dislikes = root.has("dislikes") ? root.getString("dislikes") : "";
                                String active = root.has("active") ? root.getString("active") : "-1";
                                if(status.equals("ok")) {
                                    // The post taken at click time is updated, and its row is
                                    // looked up again, since the list may have changed since.
                                    post.setLikes(Integer.parseInt(likes));
                                    post.setDislikes(Integer.parseInt(dislikes));
                                    post.setActive(Integer.parseInt(active));
                                    // The post is passed as payload so the adapter can rebind the
                                    // row partly instead of fully.
                                    itemAdapter.notifyItemChanged(itemAdapter.getItems().indexOf(post),post);
                                    //также пробрасываем пост в posforfav
                                    postModel.getPostForFav().setValue(post);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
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
            public void onDisLikeClick(View view, int position) {
                String sApiKey = sharedPrefs.getString("apikey","");
                if(!sApiKey.equals("")) {
                    final Post post = itemAdapter.getItem(position);
                    // Dislike reply is handled exactly like the like reply: counts and active
                    // state are copied from the server's answer.
                    Call<JsonElement> call = serverService.like(sApiKey, post.getId(), 1);
                    call.enqueue(new Callback<JsonElement>() {
                        @Override
                        public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                            try {
                                JsonElement jsonElement = response.body();
                                JSONObject root = new JSONObject(jsonElement.toString());
                                String status = root.has("status") ? root.getString("status") : "";
                                String likes = root.has("likes") ? root.getString("likes") : "";
                                String dislikes = root.has("dislikes") ? root.getString("dislikes") : "";
                                String active = root.has("active") ? root.getString("active") : "-1";
                                if(status.equals("ok")) {
                                    post.setLikes(Integer.parseInt(likes));
                                    post.setDislikes(Integer.parseInt(dislikes));
                                    post.setActive(Integer.parseInt(active));
                                    itemAdapter.notifyItemChanged(itemAdapter.getItems().indexOf(post),post);
                                    //также пробрасываем пост в posforfav
                                    postModel.getPostForFav().setValue(post);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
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
            public void onFavoriteClick(View view, int position) {
                String sApiKey = sharedPrefs.getString("apikey","");
                if(!sApiKey.equals("")) {
                    final Post post = itemAdapter.getItem(position);
                    // The server toggles the favorite; its message "add" or "remove" decides the
                    // local state, and any other message leaves the post unchanged.
                    Call<JsonElement> call = serverService.favorite(sApiKey, post.getId());
                    call.enqueue(new Callback<JsonElement>() {
                        @Override
                        public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                            try {
                                JsonElement jsonElement = response.body();
                                JSONObject root = new JSONObject(jsonElement.toString());
                                String status = root.has("status") ? root.getString("status") : "";
                                String message = root.has("message") ? root.getString("message") : "";
                                if(status.equals("ok")) {
                                    if(message.equals("add")){
                                        post.setFavorite(1);
                                        itemAdapter.notifyItemChanged(itemAdapter.getItems().indexOf(post), post);
                                        // The parent is told after the row is redrawn, and only if
                                        // it registered a listener.
                                        if(mCallback != null) {
                                            mCallback.onAddFavorite(post);
                                        }

                                    }
                                    if(message.equals("remove")){
                                        post.setFavorite(0);
                                        itemAdapter.notifyItemChanged(itemAdapter.getItems().indexOf(post), post);
                                        if(mCallback != null) {
                                            mCallback.onRemoveFavorite(post);
                                        }
                                    }
                                }
                            } catch (Exception e){
                                e.printStackTrace();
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
            public void onShareClick(View view, int position) {
                //шаринг картинки
                try {
                    // Returns null when the row is not laid out, and the cast below needs a
                    // BitmapDrawable; either failure lands in the catch and nothing is shared.
                    View itemView = recyclerView.getLayoutManager().findViewByPosition(position);
                    ImageView imageView = itemView.findViewById(R.id.itemImage);
                    BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                    Bitmap bitmap = drawable.getBitmap();
                    // Writes the shown bitmap to the cache and gets a content Uri that other apps
                    // can read.
                    Uri uri = saveImage(bitmap);

                    Log.d(TAG, itemAdapter.getItem(position).getImage());

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Matches the JPEG compression used in saveImage.
                    sendIntent.setType("image/jpeg");
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onCommentClick(View view, int position) {
                //показывает комменты
                Post post = itemAdapter.getItem(position);
                // The id and a Gson copy of the whole post are sent, so CommentsActivity has the
                // post without fetching it.
                Integer postId = post.getId();

                Intent intent = new Intent(getContext(), CommentsActivity.class);
                intent.putExtra("post_id",postId);
                intent.putExtra("pObj",new Gson().toJson(post));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }

        });

        // Enqueued before recyclerView is assigned; Retrofit delivers the callback on the main
        // thread after this method returns, so recyclerView is set by then.
        loadFirstPage();

        linearLayoutManager = new LinearLayoutManagerWrapper(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView = getView().findViewById(R.id.feedListView);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setAdapter(itemAdapter);

        // The listener calls loadMoreItems near the end of the list unless isLoading() or
        // isLastPage() reports true.
        recyclerView.addOnScrollListener(new PaginationScrollListener(linearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                // isLoading stays true until loadNextPage's callback or a new first page clears
                // it, so repeated scroll events don't start more loads.
                if(!isLoading) {
                    isLoading = true;
                    loadNextPage();
                }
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

        //INIT SWIPE TO REFRESH EVENT
        swipeRefreshLayout.setOnRefreshListener(() -> doRefresh());

        // Subscribe to the postdata
        postModel.getPostForNew().observe(getViewLifecycleOwner(), newPost -> {
            //пробегаем по списку постов елси находим с таким ИД то меняем статус
            int pos = -1;
            Post post = null;
            // Linear search for the first row with the same id, skipping null entries.
            for (int i = 0; i < itemAdapter.getItems().size(); i++) {
                if(itemAdapter.getItem(i)!=null && itemAdapter.getItem(i).getId().intValue() == newPost.getId()) {
                    post =  itemAdapter.getItem(i);
                    pos = i;
                    break;
                }
            }
            // Posts not in this feed are ignored.
            if(post != null) {
                post.setLikes(newPost.getLikes());
                post.setDislikes(newPost.getDislikes());
                post.setActive(newPost.getActive());
                post.setFavorite(newPost.getFavorite());
                post.setComments(newPost.getComments());
                // No payload here, so the whole row is rebound.
                itemAdapter.notifyItemChanged(pos);
            }
        });
    }

    /**
     * Opens the full image by its URL; the request code lets onActivityResult count the close.
     */
    private void showPreview(int position) {
        Intent intent = new Intent(getContext(), PreviewActivity.class);
        intent.putExtra("imageUrl",itemAdapter.getItem(position).getImage());
        // CLEAR_TOP and SINGLE_TOP reuse a PreviewActivity already on top of the stack instead of
        // stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent,ACTION_SHOW_PREVIEW);
        Bundle bundle = new Bundle();
        bundle.putString("show_preview", "preview");
        mFirebaseAnalytics.logEvent("showPreview", bundle);
    }

    /**
     * Returns null if writing fails; otherwise a content Uri for the file.
     */
    private Uri saveImage(Bitmap bitmap) {
        // Files go under cache/images and are exposed through the FileProvider with authority
        // "org.zalnolio.naildesign", so that provider must cover this path.
        File imagesFolder = new File(getActivity().getCacheDir(), "images");
        Uri uri = null;
        try {
            imagesFolder.mkdirs();
            // The same file name is used each time, so each share overwrites the last one.
            File file = new File(imagesFolder, "shared_image.png");

            try (FileOutputStream stream = new FileOutputStream(file)) {
                // Quality 100 is the highest JPEG setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.flush();
            }
            uri = FileProvider.getUriForFile(getActivity(), "org.zalnolio.naildesign", file);

        } catch (IOException e) {
            Log.d(TAG, "IOException while trying to write file for sharing: " + e.getMessage());
        }
        return uri;
    }

    private void doRefresh() {
        // Cancels the page request still running, so its posts are not appended to the new list;
        // currentPage is reset to 1 inside loadFirstPage.
        if(postsCall != null && postsCall.isExecuted()) {
            postsCall.cancel();
        }
        // Rows are removed from the adapter's own list, so notifyDataSetChanged is needed to
        // redraw.
        itemAdapter.getItems().clear();
        itemAdapter.notifyDataSetChanged();
        // The cancelled page's loading footer went with the rows.
        itemAdapter.removeLoadingFooter();
        loadFirstPage();
    }

    /**
     * Used by the reload button; turns the pull spinner on by hand, and the load callbacks turn it
     * off.
     */
    private void reloadFeed() {
        swipeRefreshLayout.setRefreshing(true);
        doRefresh();
    }

    /**
     * With an empty list the empty view with its reload button shows; with rows already shown they
     * stay and a single retry row is added.
     */
    private void problemConnection() {
        // A callback can arrive after the fragment is detached; then nothing is touched.
        if(getActivity()!=null) {
            emptyView.setVisibility(itemAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(itemAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
            if(itemAdapter.getItemCount() > 0 && !itemAdapter.getShowRetry()) itemAdapter.showRetry(true, getString(R.string.message_problem_with_internet));
        }
    }

    /**
     * Builds a new request each time from the stored api key, currentPage, sortValue and
     * periodValue, and keeps it in postsCall. Change these before calling it.
     */
    private Call<Posts> callPostsApi() {
        // An empty key is sent as is; only voting and favorites require a key.
        String sApiKey = sharedPrefs.getString("apikey","");
        // The app token comes from the api_token string resource.
        postsCall = serverService.getPostsFilter(getString(R.string.api_token),sApiKey, currentPage, sortValue, periodValue);
        return postsCall;
    }

    // прокручиваем в начало
    public void scrollTop() {
        try {
            if (recyclerView != null) {
                recyclerView.getLayoutManager().scrollToPosition(0);
                appBarLayout.setExpanded(true);
            }
        } catch (NullPointerException e) { }
    }

    // перезагружаем
    public void reload() {
        try {
            if (recyclerView != null) {
                doRefresh();
            }
        } catch (NullPointerException e) { }
    }

    /**
     * Always starts from page 1 and clears isLoading, so a scroll load blocked by an older request
     * can run again.
     */
    private void loadFirstPage() {
        currentPage = PAGE_START;
        isLoading = false;

        callPostsApi().enqueue(new Callback<Posts>() {
            @Override
            public void onResponse(Call<Posts> call, Response<Posts> response) {
                // cacheResponse is non-null when the HTTP client served the reply from its cache.
                Log.i(TAG, "onResponse: " + (response.raw().cacheResponse() != null ? "Cache" : "Network"));

                // Got data. Send it to adapter

                progressBar.setVisibility(View.GONE);
                // Also ends a pull or reload-button spinner.
                swipeRefreshLayout.setRefreshing(false);

                // Null when the body is null, as for an error response; then the list is left as
                // it is.
                List<Post> results = fetchResults(response);
                if (results != null) {
                    itemAdapter.addAll(results);
                    emptyView.setVisibility(itemAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    recyclerView.setVisibility(itemAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);

                    // An empty page leaves currentPage unchanged, so the next scroll asks for the
                    // same page again.
                    if (results.size() > 0) {
                        // After page 1 arrives currentPage becomes 2, so the next request asks for
                        // page 2.
                        currentPage ++;
                        // Ad row only with a context and an empty stored "inAppStatus".
                        if(getContext() != null && sharedPrefs.getString("inAppStatus","").equals("") ) {
                            // в конце добавляем МРЕК
                            Post adPost = new Post();
                            // A Post with id -1 and type 100 carries the AdView into the adapter
                            // as an ordinary item.
                            adPost.setId(-1);
                            adPost.setType(100);

                            AdView adView = new AdView(getContext());
                            // MEDIUM_RECTANGLE is the 300x250 ad size.
                            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                            adView.setAdUnitId(getResources().getString(R.string.nail_feed));

                            AdRequest request = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
                            adView.loadAd(request);
                            adView.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                }
                                @Override
                                public void onAdFailedToLoad(int i) {
                                }

                            });
                            // Appended after the page's posts, so each loaded page ends with one
                            // ad row.
                            adPost.adsView = adView;
                            itemAdapter.add(adPost);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Posts> call, Throwable t) {
                // Cancelled by doRefresh; returning here keeps the old request from hiding the
                // spinner or showing errors for the new load.
                if (call.isCanceled()) return;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                problemConnection();
            }
        });
    }

    private void loadNextPage() {
        if (callPostsApi().isExecuted()) {
            //do nothing
        } else {
            // Clears any retry row and shows the loading footer before the request.
            itemAdapter.showRetry(false, null);
            itemAdapter.addLoadingFooter();

            // Asks for currentPage with the current sort and period.
            callPostsApi().enqueue(new Callback<Posts>() {
                @Override
                public void onResponse(Call<Posts> call, Response<Posts> response) {
                    List<Post> results = fetchResults(response);
                    // The footer goes first so the new posts follow the last post rather than the
                    // footer.
                    itemAdapter.removeLoadingFooter();
                    // Lets the scroll listener trigger the next page.
                    isLoading = false;
                    if (results != null) {
                        itemAdapter.addAll(results);
                        if (results.size() > 0) {
                            // Advances only for a non-empty page, as in loadFirstPage.
                            currentPage++;
                            if(getContext() != null && sharedPrefs.getString("inAppStatus", "").equals("") ) {
                                // в конце добавляем МРЕК
                                Post adPost = new Post();
                                adPost.setId(-1);
                                adPost.setType(100);

                                AdView adView = new AdView(getContext());
                                adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                                adView.setAdUnitId(getResources().getString(R.string.nail_feed));

                                AdRequest request = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
                                adView.loadAd(request);
                                adView.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdLoaded() {
                                        super.onAdLoaded();
                                    }

                                    @Override
                                    public void onAdFailedToLoad(int i) {
                                    }

                                });
                                adPost.adsView = adView;
                                itemAdapter.add(adPost);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<Posts> call, Throwable t) {
                    // A cancelled request leaves the UI to the load that replaced it.
                    if (call.isCanceled()) return;
                    progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    // Cleared so the retry row or a later scroll can start the load again.
                    isLoading = false;
                    problemConnection();
                }
            });
        }
    }

    /**
     * Returns the page's posts, or null when the response carries no body.
     */
    private List<Post> fetchResults(Response<Posts> response) {
        Posts postData = response.body();
        if(postData != null) {
            return postData.getData();
        } else {
            return null;
        }
    }

    /**
     * The parent registers here; each call replaces the previous listener, and null stops the
     * callbacks.
     */
    public void setOnFavoriteListener(OnFavoriteListener callback){
        mCallback = callback;
    }
}
