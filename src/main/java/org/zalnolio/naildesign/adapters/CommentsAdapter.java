/*
 * Binds a list of Comment models to RecyclerView rows, each showing the author name, the text, the
 * creation date and a fixed user icon. setItems swaps in the caller's list and refreshes every
 * row, and getItems returns that same list object. A click on a row goes through its view holder
 * to the optional ItemClickListener, together with the row's adapter position.
 */
package org.zalnolio.naildesign.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zalnolio.naildesign.R;
import org.zalnolio.naildesign.models.Comment;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentsViewHolder> {
    private LayoutInflater mInflater;
    /**
     * Starts empty, so the count is 0 before setItems is called. setItems stores the caller's
     * reference, not a copy, and passing null would make getItemCount throw a
     * NullPointerException.
     */
    private List<Comment> mData;
    /**
     * Each adapter keeps its own listener, and lets it go with the adapter.
     */
    private ItemClickListener mClickListener;

    public CommentsAdapter(Context context) {
        this.mInflater   = LayoutInflater.from(context);
        this.mData       = new ArrayList<Comment>();
    }
    public void setItems(List<Comment> comments){
        this.mData = comments;
        // Rebinds every visible row without item animations, because no per-item changes are
        // reported.
        notifyDataSetChanged();
    }

    public List<Comment> getItems(){
        return this.mData;
    }

    @Override
    public CommentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // applies the layout params from the item XML.
        View view = mInflater.inflate(R.layout.view_comment_item, parent, false);
        return new CommentsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CommentsViewHolder holder, int position) {
        holder.commentUserNameText.setText(mData.get(position).getUsername());
        holder.commentItemText.setText(mData.get(position).getComment());
        holder.commentItemDate.setText(mData.get(position).getDateCreate());
        // Every row gets the same drawable, whatever the comment.
        holder.commentIcon.setImageResource(R.drawable.ic_user);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class CommentsViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView commentUserNameText;
        TextView commentItemText;
        TextView commentItemDate;
        ImageView commentIcon;

        CommentsViewHolder(View itemView) {
            super(itemView);
            // The holder is its own click listener and is registered once per created view, so
            // recycling a holder does not add listeners.
            itemView.setOnClickListener(this);
            commentUserNameText  = itemView.findViewById(R.id.commentUserNameText);
            commentItemText      = itemView.findViewById(R.id.commentItemText);
            commentItemDate      = itemView.findViewById(R.id.commentItemDate);
            commentIcon          = itemView.findViewById(R.id.commentIcon);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the layout is
            // updating, and that value is passed on unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // callback for click events on comment items
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
