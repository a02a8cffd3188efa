/*
 * Shows the path of folders being browsed as a run of navigation entries and reports clicks on
 * them. A null entry in the list stands for the root folder: it shows the root-folder label and
 * hides its mark, while every other entry shows its own name with the mark. A click passes the
 * entry (null for root) and its current adapter position to the listener, if one is set.
 */
package com.zalrorio.documentscanner.views.common.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.viewcallbacks.document.DocumentItem;

import java.util.List;

public class MainNavigationAdapter extends RecyclerView.Adapter<MainNavigationAdapter.MainNavigationItemViewHolder> {

    /**
     * Held by reference, so changes the caller makes to this list show up once the adapter is
     * notified.
     */
    private List<DocumentItem> exploreTree;
    public MainNavigationListener listener;

    public MainNavigationAdapter(List<DocumentItem> exploreTree, MainNavigationListener listener) {
        this.exploreTree = exploreTree;
        this.listener = listener;
    }

    @Override
    public MainNavigationItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new MainNavigationItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_main_nav, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(MainNavigationItemViewHolder mainNavigationItemViewHolder, int position) {
        mainNavigationItemViewHolder.item = this.exploreTree.get(position);
        if (mainNavigationItemViewHolder.item == null) {
            mainNavigationItemViewHolder.name.setText(mainNavigationItemViewHolder.view.getContext().getString(R.string.main_root_folder));
        } else {
            mainNavigationItemViewHolder.name.setText(mainNavigationItemViewHolder.item.getName());
        }
        mainNavigationItemViewHolder.mark.setVisibility(mainNavigationItemViewHolder.item == null ? View.GONE : View.VISIBLE);
        mainNavigationItemViewHolder.view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    // Reads the holder's item when the click happens, so a rebound holder reports
                    // its new entry; the position is NO_POSITION (-1) while the row is being
                    // removed.
                    listener.onNavigationItemClicked(mainNavigationItemViewHolder.item, mainNavigationItemViewHolder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.exploreTree.size();
    }

    public interface MainNavigationListener {

        void onNavigationItemClicked(DocumentItem item, int position);

    }

    public static class MainNavigationItemViewHolder extends RecyclerView.ViewHolder {

        DocumentItem item;
        ImageView mark;
        TextView name;
        View view;

        public MainNavigationItemViewHolder(View view) {
            super(view);
            this.view = view;
            this.mark = view.findViewById(R.id.item_main_nav_mark);
            this.name = this.view.findViewById(R.id.item_main_nav_name);
        }
    }
}
