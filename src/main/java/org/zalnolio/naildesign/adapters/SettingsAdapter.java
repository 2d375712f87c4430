/*
 * Lists setting labels in a RecyclerView, one row per string in the list it is given, with an icon
 * chosen by row position. A click on any row is passed to the ItemClickListener with that row's
 * adapter position.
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

import org.zalnolio.naildesign.R;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder> {

    private ArrayList<String> mData;
    private LayoutInflater mInflater;
    /**
     * Each adapter keeps its own listener, and lets it go with the adapter.
     */
    private ItemClickListener mClickListener;

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it need the caller to
     * notify the adapter.
     */
    public SettingsAdapter(Context context, ArrayList<String> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    /**
     * id is the row index in the list.
     */
    public String getItem(int id) {
        return mData.get(id);
    }

// inflates the cell layout from xml when needed
@Override
public SettingsAdapter.SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = mInflater.inflate(R.layout.view_settings_item, parent, false);
    return new SettingsViewHolder(view);
}

    // binds the data to the textview in each cell
    @Override
    public void onBindViewHolder(SettingsViewHolder holder, int position) {
        String item = mData.get(position);
        holder.settingItemText.setText(item);

        // Icons are tied to positions 0 to 4; rows past 4 get no icon from this method and keep
        // whatever their recycled holder last showed.
        switch (position) {
            case 0:
                holder.settingIcon.setImageResource(R.drawable.ic_profile);
                break;
            case 1:
                holder.settingIcon.setImageResource(R.drawable.ic_favoriteup);
                break;
            case 2:
                holder.settingIcon.setImageResource(R.drawable.ic_info);
                break;
            case 3:
                holder.settingIcon.setImageResource(R.drawable.ic_noad);
                break;
            case 4:
                holder.settingIcon.setImageResource(R.drawable.ic_contactus);
                break;
        }
    }


    // total number of cells
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class SettingsViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView settingItemText;
        public ImageView settingIcon;

        public SettingsViewHolder(View itemView) {
            super(itemView);
            // The whole row is clickable, not only the text or icon.
            itemView.setOnClickListener(this);
            settingItemText = itemView.findViewById(R.id.settingItemText);
            settingIcon = itemView.findViewById(R.id.settingIcon);

        }

        @Override
        public void onClick(View view) {
            // Clicks before a listener is set are ignored.
            if (mClickListener != null)
                mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        // Replaces any earlier listener; passing null turns click forwarding off.
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
