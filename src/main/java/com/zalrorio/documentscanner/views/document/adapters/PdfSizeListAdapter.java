/*
 * Lists the PDF page sizes with their name, their dimensions in centimetres and a rounded
 * checkbox, and moves the selection to whichever size is tapped. The selection is kept as a flag
 * on each item's pageSize, and mSelectedItem caches the flagged item. The constructor seeds that
 * cache with the first flagged item in the list. A long press on an editable item hands it,
 * together with the whole list, to the OnItemDeletedListener.
 */
package com.zalrorio.documentscanner.views.document.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.document.PdfSizeViewCallback;

import java.util.List;
import java.util.Locale;

public class PdfSizeListAdapter extends RecyclerView.Adapter<PdfSizeListAdapter.PagePdfSizeItemViewHolder> {
    private final Context context;
    public final List<PdfSizeViewCallback.Item> mPdfSizeList;
    /**
     * The item whose pageSize is flagged selected, or null when none is; tapped items are compared
     * to it by page size name.
     */
    public PdfSizeViewCallback.Item mSelectedItem;
    public OnItemDeletedListener mOnItemDeletedListener;

    public PdfSizeListAdapter(Context context, List<PdfSizeViewCallback.Item> pdfSizeList) {
        this.context = context;
        mPdfSizeList = pdfSizeList;
        mSelectedItem = getItemSelected();
    }

    @Override
    public PagePdfSizeItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pdf_size, viewGroup, false);
        return new PagePdfSizeItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PagePdfSizeItemViewHolder pagePdfSizeItemViewHolder, int position) {
        pagePdfSizeItemViewHolder.item = mPdfSizeList.get(position);

        pagePdfSizeItemViewHolder.mTVName.setText(pagePdfSizeItemViewHolder.item.pageSize.getName());

        //set size
        String pageSize = pageSizeFormat(pagePdfSizeItemViewHolder.item);

        // A size with a zero or negative dimension formats to an empty string, so its size line is
        // hidden with GONE and takes no space.
        if (pageSize.isEmpty()) {
            pagePdfSizeItemViewHolder.mTVSizeView.setVisibility(View.GONE);
        } else {
            pagePdfSizeItemViewHolder.mTVSizeView.setVisibility(View.VISIBLE);
            pagePdfSizeItemViewHolder.mTVSizeView.setText(pageSize);
        }

        //set selected item
        if (pagePdfSizeItemViewHolder.item.pageSize.isSelected()) {
            pagePdfSizeItemViewHolder.mCBSelected.setBackground(
                    context.getResources().getDrawable(R.drawable.ic_checked_rounded));
        } else {
            pagePdfSizeItemViewHolder.mCBSelected.setBackground(
                    context.getResources().getDrawable(R.drawable.checkbox_rounded_black));
        }

        pagePdfSizeItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps compare names rather than objects, so tapping the size that is already
                // selected does nothing. Otherwise the old item's flag is cleared before the new
                // one is set, and the whole list is rebound so every checkbox redraws.
                if (mSelectedItem == null ||
                        !mSelectedItem.pageSize.getName().equals(pagePdfSizeItemViewHolder.item.pageSize.getName())
                ) {
                    if (mSelectedItem != null) {
                        mSelectedItem.pageSize.setSelected(false);
                    }

                    mSelectedItem = pagePdfSizeItemViewHolder.item;
                    mSelectedItem.pageSize.setSelected(true);
                    notifyDataSetChanged();
                }
            }
        });

        pagePdfSizeItemViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only editable items reach the listener. Returning true consumes the long press
                // in every case, so the click listener does not also fire.
                if (mOnItemDeletedListener != null && pagePdfSizeItemViewHolder.item.mEditable) {
                    mOnItemDeletedListener.onItemSelected(pagePdfSizeItemViewHolder.item, mPdfSizeList);
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mPdfSizeList.size();
    }

    public void setOnItemDeletedListener(OnItemDeletedListener onItemDeletedListener) {
        mOnItemDeletedListener = onItemDeletedListener;
    }

    /**
     * Scans in list order and returns the first item flagged selected, or null when the list is
     * empty or nothing is flagged.
     */
    public PdfSizeViewCallback.Item getItemSelected() {
        for (PdfSizeViewCallback.Item item : mPdfSizeList) {
            if (item.pageSize.isSelected()) {
                return item;
            }
        }
        return null;
    }

    static class PagePdfSizeItemViewHolder extends RecyclerView.ViewHolder {
        PdfSizeViewCallback.Item item;
        public TextView mTVName;
        public TextView mTVSizeView;
        public ImageView mCBSelected;

        PagePdfSizeItemViewHolder(View view) {
            super(view);
            mTVName = (TextView) view.findViewById(R.id.pdf_size_tv_name);
            mTVSizeView = (TextView) view.findViewById(R.id.pdf_size_tv_size);
            mCBSelected = (ImageView) view.findViewById(R.id.pdf_size_iv_selected);
        }
    }

    /**
     * Divides each Utils.pointsToMM result by 10 and prints it with two decimals. The English
     * locale keeps the decimal separator a dot. Results of 210 and 297 give "21.00cm x 29.70cm".
     */
    private static String pageSizeFormat(PdfSizeViewCallback.Item item) {
        if (item.pageSize.getWidth() <= 0 || item.pageSize.getHeight() <= 0) {
            return "";
        } else {
            return String.format(Locale.ENGLISH, "%.2fcm x %.2fcm",
                    Utils.pointsToMM(item.pageSize.getWidth()) / 10,
                    Utils.pointsToMM(item.pageSize.getHeight()) / 10
            );
        }
    }

    /**
     * Called on long press of an editable size with that item and the adapter's own list; the
     * adapter itself removes nothing.
     */
    public interface OnItemDeletedListener {
        void onItemSelected(PdfSizeViewCallback.Item item, List<PdfSizeViewCallback.Item> listItem);
    }

}
