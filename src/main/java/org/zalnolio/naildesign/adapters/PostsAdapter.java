/*
 * Feeds a RecyclerView from one list of posts where a null entry stands for the paging footer and
 * a post of type 100 carries a ready-made ad view. getItemViewType maps each entry to one of three
 * holders. List edits happen at once on the calling thread, while the matching notify calls are
 * posted to the main looper. The footer shows a progress bar, or an error text after
 * showRetry(true, ...); tapping it clears that state and asks the PaginationAdapterCallback to
 * load the page again. Row buttons report their adapter position to an ItemClickListener.
 */
package org.zalnolio.naildesign.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.models.Post;
import org.zalnolio.naildesign.utils.GlideApp;
import org.zalnolio.naildesign.utils.GlideRequest;
import org.zalnolio.naildesign.utils.PaginationAdapterCallback;

public class PostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "NDE";
    /**
     * View type codes returned by getItemViewType and switched on when creating and binding
     * holders.
     */
    private static final int ITEM = 0;
    private static final int LOADING = 1;
    private static final int ADS = 2;

    /**
     * Lets addLoadingFooter append only one null footer until removeLoadingFooter clears the flag.
     */
    private boolean isLoadingAdded = false;
    /**
     * Read when the footer is bound: true shows the error layout, false shows the progress bar.
     */
    private boolean retryPageLoad = false;

    /**
     * Posts in display order, plus null entries for the footer; getItems hands out this same list.
     */
    private List<Post> mData;
    private Context mContext;
    private LayoutInflater mInflater;
    private PaginationAdapterCallback mCallback;
    /**
     * Kept across calls, since showRetry only overwrites it with a non-null message, so a later
     * error shown without a message reuses the last one.
     */
    private String errorMsg;

    /**
     * Null until setOnClickListener is called; every click handler checks it before forwarding.
     */
    private ItemClickListener mClickListener;


    public PostsAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mData = new ArrayList<>();
    }

    public void setRetryCallback(PaginationAdapterCallback mCallback) {
        this.mCallback = mCallback;
    }

    //Inflate  item for View
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Stays null only for a type outside the switch, which getItemViewType never returns.
        RecyclerView.ViewHolder viewHolder = null;
        View view = null;

        switch (viewType) {
            case ITEM:
                view = mInflater.inflate(R.layout.view_item, viewGroup, false);
                viewHolder = new ItemVH(view);
                break;
            case LOADING:
                view = mInflater.inflate(R.layout.view_loading, viewGroup, false);
                viewHolder = new LoadingVH(view);
                break;
            case ADS:
                view = mInflater.inflate(R.layout.view_ads, viewGroup, false);
                viewHolder = new AdsVH(view);
                break;

        }
        return viewHolder;

    }

    @Override
    public int getItemViewType(int position) {

        // The null test must come first, because calling getType on the footer's null entry would
        // throw.
        if (mData.get(position) == null)
            return LOADING;
        else if (mData.get(position).getType() == 100) {
            return ADS;
        }

        return ITEM;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Skips positions past the end of the list, which can be bound while posted notifications
        // are still pending.
        if (position < mData.size()) {
            Post post = mData.get(position);
            // Uses the holder's own type rather than re-reading the post; for a LOADING holder the
            // post is null and only the retry state is used.
            int itemViewType = holder.getItemViewType();

            switch (itemViewType) {
                case ITEM:
                    ItemVH itemVH = (ItemVH) holder;
                    // counters
                    itemVH.itemLikes.setText(post.getLikes().toString());
                    itemVH.itemDisLikes.setText(post.getDislikes().toString());
                    itemVH.itemComments.setText(post.getComments().toString());

                    // Resets both buttons to the grey outline first because holders are recycled;
                    // otherwise a row could keep the highlight of the post it showed earlier.
                    itemVH.likeButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_like));
                    itemVH.disLikeButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_dislike));
                    itemVH.likeButton.setColorFilter(ContextCompat.getColor(mContext, R.color.colorMiddleGray));
                    itemVH.disLikeButton.setColorFilter(ContextCompat.getColor(mContext, R.color.colorMiddleGray));

                    // Active 0 highlights like, 1 highlights dislike, and -1 or any other value
                    // leaves the grey state set above.
                    if (post.getActive() == 0) {
                        itemVH.likeButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_likeup));
                        itemVH.likeButton.setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary));
                    }

                    if (post.getActive() == 1) {
                        itemVH.disLikeButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_dislikeup));
                        itemVH.disLikeButton.setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary));
                    }

                    if (post.getActive() == -1) {
                        itemVH.likeButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_like));
                        itemVH.disLikeButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_dislike));
                        itemVH.likeButton.setColorFilter(ContextCompat.getColor(mContext, R.color.colorMiddleGray));
                        itemVH.disLikeButton.setColorFilter(ContextCompat.getColor(mContext, R.color.colorMiddleGray));
                    }

                    // Favorite 0 gives a grey star; any other value gives the yellow filled star.
                    if (post.getFavorite() == 0) {
                        itemVH.favoriteButton.setImageResource(R.drawable.ic_star);
                        itemVH.favoriteButton.setColorFilter(ContextCompat.getColor(mContext, R.color.colorMiddleGray));
                    } else {
                        itemVH.favoriteButton.setImageResource(R.drawable.ic_starup);
                        itemVH.favoriteButton.setColorFilter(ContextCompat.getColor(mContext, R.color.colorYellow));
                    }

                    // load post image
                    loadImage(post.getImage())
                            .listener(new RequestListener<Drawable>() {
                                // Both callbacks return false, so Glide still sets the loaded
                                // drawable, or runs its own failure handling, on the target.
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .placeholder(R.drawable.ic_picture)
                            .into(itemVH.itemImage);

                    break;
                case LOADING:
                    LoadingVH loadingVH = (LoadingVH) holder;
                    if (retryPageLoad) {
                        loadingVH.mErrorLayout.setVisibility(View.VISIBLE);
                        loadingVH.mProgressBar.setVisibility(View.GONE);
                        // Falls back to the generic error string when no message has ever been
                        // stored.
                        loadingVH.mErrorTxt.setText(errorMsg != null ? errorMsg : mContext.getString(R.string.error_msg_unknown));
                    } else {
                        loadingVH.mErrorLayout.setVisibility(View.GONE);
                        loadingVH.mProgressBar.setVisibility(View.VISIBLE);
                    }

                    break;

                case ADS:

                    AdsVH adsVH = (AdsVH) holder;
                    // The holder may be recycled from another ad row, so its container is emptied
                    // before this post's ad view is added; addView needs post.adsView to have no
                    // other parent at this point.
                    if (adsVH.relAd.getChildCount() > 0) {
                        adsVH.relAd.removeAllViews();
                    }
                    adsVH.relAd.addView(post.adsView);

                    break;
            }
        }
    }


    /**
     * Starts a centre-cropped request for the image string; the caller adds the listener and
     * placeholder and picks the target view.
     */
    private GlideRequest<Drawable> loadImage(String image) {
        return GlideApp.with(mContext)
                .load(image)
                .centerCrop();
    }


    @Override
    public int getItemCount() {
        return mData.size();
    }

    /*
        Helpers
    _________________________________________________________________________________________________
     */

    public void add(Post post) {
        // The list is changed at once, but the notification is posted to the main looper. It
        // reports the index this call inserted, so several quick add calls each report their own.
        mData.add(post);
        final int position = mData.size() - 1;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mData.size() > 0) {
                    notifyItemInserted(position);
                }
            }
        });
    }

    public boolean getShowRetry() {
        return retryPageLoad;
    }

    /**
     * The callback runs on the main looper just after the insert at 0 is reported, so it sees the
     * adapter already notified; it must not be null.
     */
    public void addToStart(Post post, Runnable callback) {
        mData.add(0, post);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyItemInserted(0);
                callback.run();
            }
        });
    }

    /**
     * Goes through add for each post, so n posts produce n single-item insert notifications rather
     * than one range.
     */
    public void addAll(List<Post> posts) {
        for (Post post : posts) {
            add(post);
        }
    }

    /**
     * The footer is a null entry appended at the end, so it sits after every post added so far.
     */
    public void addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true;
            add(null);
        }
    }

    /**
     * The entry is removed at once; pos must be a valid index, or List.remove throws before
     * anything is posted.
     */
    public void removeItem(final int pos) {
        mData.remove(pos);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyItemRemoved(pos);
            }
        });

    }

    /**
     * show true switches the footer to its error layout, false back to the progress bar; a null
     * errorMsg keeps the stored one.
     */
    public void showRetry(boolean show, String errorMsg) {
        retryPageLoad = show;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Refreshes the last index, which is where addLoadingFooter puts the footer.
                notifyItemChanged(mData.size() - 1);
            }
        });

        if (errorMsg != null) this.errorMsg = errorMsg;
    }

    public void removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false;
            // Every null entry is removed now, so a footer added before the notifications run
            // stays. After a removal the loop still increments i, so a null directly following
            // another null is skipped.
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i) == null) {
                    final int position = i;
                    // Removing shifts every later entry down by one, so the posted index matches
                    // the list as it stands after this removal.
                    mData.remove(i);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            notifyItemRemoved(position);
                        }
                    });
                }
            }
        }
    }

    public Post getItem(int position) {
        return mData.get(position);
    }

    /**
     * Returns the live list, not a copy; changes made through it send no notifications.
     */
    public List<Post> getItems() {
        return mData;
    }

    // allows clicks events to be caught
    public void setOnClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Holds one post row; the click listeners are set once here and read the holder's current
     * position only at click time.
     */
    public class ItemVH extends RecyclerView.ViewHolder {
        PhotoView itemImage;
        TextView itemLikes;
        TextView itemDisLikes;
        TextView itemComments;

        ImageButton likeButton;
        ImageButton disLikeButton;
        ImageButton shareButton;
        ImageButton favoriteButton;
        ImageButton commentButton;

        ItemVH(final View itemView) {
            super(itemView);

            itemLikes = itemView.findViewById(R.id.itemLikes);
            itemDisLikes = itemView.findViewById(R.id.itemDisLikes);
            itemComments = itemView.findViewById(R.id.itemComments);

            itemImage = itemView.findViewById(R.id.itemImage);
            itemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is read at click time, so the position stays correct
                    // after inserts or removals above the row; it is NO_POSITION (-1) if the row's
                    // item was just removed.
                    if (mClickListener != null) mClickListener.onImageClick(view, getAdapterPosition());
                }
            });


            likeButton = itemView.findViewById(R.id.likeButton);
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mClickListener != null) mClickListener.onLikeClick(view, getAdapterPosition());
                }
            });

            disLikeButton = itemView.findViewById(R.id.dislikeButton);
            disLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mClickListener != null) mClickListener.onDisLikeClick(view, getAdapterPosition());
                }
            });

            shareButton = itemView.findViewById(R.id.shareButton);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mClickListener != null) mClickListener.onShareClick(view, getAdapterPosition());
                }
            });

            favoriteButton = itemView.findViewById(R.id.favoriteButton);
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mClickListener != null) mClickListener.onFavoriteClick(view, getAdapterPosition());
                }
            });

            commentButton = itemView.findViewById(R.id.commentButton);
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mClickListener != null) mClickListener.onCommentClick(view, getAdapterPosition());
                }
            });

        }
    }

    /**
     * Holds the container into which each ad post's view is moved when bound.
     */
    protected class AdsVH extends RecyclerView.ViewHolder {

        private RelativeLayout relAd;

        public AdsVH(View itemView) {
            super(itemView);
            relAd = itemView.findViewById(R.id.relAd);
        }
    }

    /**
     * Footer holder: the retry button and the whole error layout both trigger the same reload.
     */
    protected class LoadingVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ProgressBar mProgressBar;
        private ImageButton mRetryBtn;
        private TextView mErrorTxt;
        private LinearLayout mErrorLayout;

        public LoadingVH(View itemView) {
            super(itemView);
            mProgressBar = itemView.findViewById(R.id.loadmore_progress);
            mRetryBtn = itemView.findViewById(R.id.loadmore_retry);
            mErrorTxt = itemView.findViewById(R.id.loadmore_errortxt);
            mErrorLayout = itemView.findViewById(R.id.loadmore_errorlayout);

            mRetryBtn.setOnClickListener(this);
            mErrorLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.loadmore_errorlayout || id == R.id.loadmore_retry) {
                // Clears the retry state first so the footer rebinds with its progress bar, then
                // asks for the page again; setRetryCallback must have been called, or mCallback is
                // null here.
                showRetry(false, null);
                mCallback.retryPageLoad();
            }
        }
    }

    /**
     * Every method receives the clicked view and the row's adapter position.
     */
    public interface ItemClickListener {
        void onImageClick(View view, int position);

        void onLikeClick(View view, int position);

        void onDisLikeClick(View view, int position);

        void onShareClick(View view, int position);

        void onFavoriteClick(View view, int position);

        void onCommentClick(View view, int position);
    }

}
