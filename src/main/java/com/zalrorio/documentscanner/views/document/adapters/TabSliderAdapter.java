/*
 * Supplies the tab titles of a slider, each cell 80dp wide, and recolors them to mark the current
 * tab. Every bound holder is remembered in mSliderItemViewHolders. updateUI walks that list,
 * giving the accent color to the holder whose current position equals the given index and white to
 * the others.
 */
package com.zalrorio.documentscanner.views.document.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.ui.common.slider.SliderAdapter;
import com.zalrorio.documentscanner.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TabSliderAdapter extends SliderAdapter {
    private Context mContext;
    private List<String> mTabNameList;
    private List<SliderItemViewHolder> mSliderItemViewHolders = new ArrayList<>();

    public TabSliderAdapter(Context context, List<String> tabNameList) {
        mContext = context;
        mTabNameList = tabNameList;
    }

    @Override
    public int getItemWidth() {
        // 80dp converted to pixels for the display density.
        return (int) Utils.convertDpToPixel(80, mContext);
    }

    @Override
    public void onBindViewHolder(SliderAdapter.SliderItemViewHolder viewHolder, final int position) {
        super.onBindViewHolder(viewHolder, position);
        // Removing before appending keeps each holder in the list once and moves it to the end, so
        // rebinding the same holder does not grow the list.
        mSliderItemViewHolders.remove(viewHolder);
        mSliderItemViewHolders.add(viewHolder);
        ((TabSliderItemViewHolder) viewHolder).tabTitle.setText(mTabNameList.get(position));
    }

    @Override
    public SliderAdapter.SliderItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.item_tab_slider, viewGroup, false);
        return new TabSliderItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mTabNameList.size();
    }

    public void updateUI(int currentIndex) {
        // Every holder in the list comes from onCreateViewHolder, which only creates
        // TabSliderItemViewHolder, so the unchecked cast matches the actual objects.
        for (TabSliderItemViewHolder sliderItemViewHolder : (List<TabSliderItemViewHolder>) (List) mSliderItemViewHolders) {
            if (sliderItemViewHolder.getCurrentPosition() == currentIndex) {
                sliderItemViewHolder.tabTitle.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
            } else {
                sliderItemViewHolder.tabTitle.setTextColor(Color.parseColor("#FFFFFF"));
            }
        }
    }

    static class TabSliderItemViewHolder extends SliderAdapter.SliderItemViewHolder {
        public TextView tabTitle;

        public TabSliderItemViewHolder(View view) {
            super(view);
            tabTitle = (TextView) view.findViewById(R.id.tv_tab_title);
        }
    }
}
