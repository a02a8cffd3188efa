/*
 * Base adapter for a horizontal slider list. onBindViewHolder records each holder's bound position
 * and attaches a click listener. That listener first calls the overridable onItemClicked with the
 * position, then forwards the item view to the Callback given to setCallback. Subclasses supply
 * getItemWidth; one that overrides onBindViewHolder without calling super gets no click handling.
 */
package com.zalrorio.documentscanner.ui.common.slider;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SliderAdapter extends RecyclerView.Adapter<SliderAdapter.SliderItemViewHolder> {
    public Callback mCallback;

    public abstract static class SliderItemViewHolder extends RecyclerView.ViewHolder{

        public int currentPosition;

        public SliderItemViewHolder(View view){
           super(view);
        }

        public int getCurrentPosition() {
            return currentPosition;
        }
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    public abstract int getItemWidth();

    public void onItemClicked(int position){

    }

    @Override
    public void onBindViewHolder(final SliderItemViewHolder viewHolder, int position) {
        viewHolder.currentPosition = position;
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position stored on the holder at its latest bind, so a recycled holder
                // reports its current item rather than an earlier one.
                int position = viewHolder.getCurrentPosition();
                onItemClicked(position);
                if(mCallback != null){
                    mCallback.onItemClicked(viewHolder.itemView);
                }
            }
        });
    }

    interface Callback{
        void onItemClicked(View v);
    }
}
