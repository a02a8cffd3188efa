/*
 * Shows images grouped under headers in a single flat list and tracks which images the user has
 * selected. load flattens the header-to-images map into mItemList, with each header followed by
 * its images, and getItemViewType picks the header or grid layout from that list. Tapping an image
 * checkbox flips the model flag, and changeItemState then updates the shared selected list,
 * notifies the OnSelectItemImageGallery callback and recomputes the header's all-selected flag.
 * Tapping a header checkbox goes through clickSelectAllButton instead. Every bound holder is kept
 * in mViewHolders, so checkbox icons can be refreshed in place without rebinding.
 */
package com.zalrorio.documentscanner.views.pagepicker.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.core.ImageEditor;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.HeaderItem;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.ImageItem;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdapterImportGallery extends RecyclerView.Adapter<AdapterImportGallery.ViewHolder> {

    /**
     * View-type values returned by getItemViewType and matched in onCreateViewHolder.
     */
    public static final int ITEM = 2;
    public static final int HEADER = 1;
    /**
     * Prefix that turns an absolute file path into a URI the image loader accepts.
     * AdapterFolderGallery also uses it.
     */
    public static final String PATH = "file://";
    private DisplayImageOptions options;

    private Context context;
    /**
     * Kept next to mItemList so a header's images, and the group an image belongs to, can be found
     * without scanning the flat list.
     */
    private HashMap<HeaderItem, List<ImageItem>> mItemListHashMap;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The same list instance is returned by the getter and passed to the callback, so holders of
     * it see later selection changes.
     */
    private List<ImageItem> mImageItemListSelected = new ArrayList<ImageItem>();
    private List<Item> mItemList = new ArrayList<Item>();
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holders stay in this list after being recycled. Because each bind overwrites h.item, an icon
     * refresh reaches whichever item a holder was last bound to.
     */
    private List<ViewHolder> mViewHolders = new ArrayList<ViewHolder>();
    /**
     * A value of -1 shows the select-all checkbox on headers. Any other value hides it.
     */
    private int maxSelect;
    private OnSelectItemImageGallery onSelectItemImageGallery;

    public AdapterImportGallery(Context context,
                                HashMap<HeaderItem, List<ImageItem>> itemListHashMap,
                                int maxSelect,
                                OnSelectItemImageGallery onSelectItemImageGallery) {
        this.context = context;
        // Builds mItemList before the adapter is used, so getItemCount is correct from the first
        // layout pass.
        load(itemListHashMap);
        this.maxSelect = maxSelect;
        this.onSelectItemImageGallery = onSelectItemImageGallery;
        options = new DisplayImageOptions.Builder()
                .preProcessor(new BitmapProcessor() {

                    // Same downscale as the folder adapter: widths above 320 px are scaled to 320,
                    // and smaller bitmaps are kept as they are.
                    @Override
                    public Bitmap process(Bitmap bmp) {
                        if (320.0F < bmp.getWidth()) {
                            bmp = ImageEditor.resizeFast(bmp, 320.0F
                                    / bmp.getWidth());
                        }
                        return bmp;
                    }
                }) // resize
                .cacheOnDisc(true).showImageOnLoading(R.drawable.no_image)
                .showImageForEmptyUri(R.drawable.no_image)
                .showImageOnFail(R.drawable.no_image).cacheInMemory(true)
                .considerExifParams(true).build();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    public List<ImageItem> getmImageItemListSelected() {
        return mImageItemListSelected;
    }

    /**
     * Rebuilds the flat list but does not notify the RecyclerView. A caller reloading an attached
     * adapter must call notifyDataSetChanged afterwards. The selected list is left as it was.
     */
    public void load(HashMap<HeaderItem, List<ImageItem>> itemListHashMap) {
        mItemList.clear();
        mItemListHashMap = itemListHashMap;
        // HashMap key order is unspecified, so groups appear in no guaranteed order. For example,
        // header A with a1 and a2 plus header B with b1 may flatten to [A, a1, a2, B, b1] or to
        // [B, b1, A, a1, a2].
        for (HeaderItem headerItem : itemListHashMap.keySet()) {
            mItemList.add(headerItem);
            mItemList.addAll(itemListHashMap.get(headerItem));
        }
    }

    @Override
    public int getItemViewType(int position) {
        Item item = mItemList.get(position);

        if (item.isHeader()) {
            return HEADER;
        } else {
            return ITEM;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = null;

        switch (viewType) {
            case HEADER:
                v = LayoutInflater.from(context).inflate(
                        R.layout.import_gallery_item_header_layout, parent, false);
                break;

            case ITEM:
                v = LayoutInflater.from(context).inflate(
                        R.layout.item_import_gallery_grid_layout, parent, false);
                break;
        }

        // Any view type other than HEADER or ITEM falls back to the grid layout, so the holder
        // never receives a null view.
        if (v == null) {
            v = LayoutInflater.from(context).inflate(
                    R.layout.item_import_gallery_grid_layout, parent, false);
        }

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Item item = mItemList.get(position);
        // Storing the item lets updateItemState and clickSelectAllButton find holders by item
        // reference.
        holder.position = position;
        holder.item = item;

        if (!item.isHeader()) {
            final ImageItem imageItem = (ImageItem) item;

            // The overlay view is shown while focus is disabled for the item, which disable() sets
            // for unselected items, and hidden otherwise.
            if (!imageItem.isEnableForcus()) {
                holder.view.setVisibility(View.VISIBLE);
            } else {
                holder.view.setVisibility(View.GONE);
            }

            // The icon is reset from the model on every bind because recycled holders keep the
            // last icon they showed.
            if (imageItem.isSelected()) {
                holder.imgCheck.setImageResource(R.drawable.ic_checked_rounded);
            } else {
                holder.imgCheck.setImageResource(R.drawable.checkbox_rounded);
            }

            try {
                holder.imgCheck.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The model flag is flipped before changeItemState runs, because that
                        // method reads isSelected to decide whether to add or remove the item.
                        if (!imageItem.isSelected()) {
                            imageItem.setSelected(true);
                            holder.imgCheck.setImageResource(R.drawable.ic_checked_rounded);
                        } else {
                            imageItem.setSelected(false);
                            holder.imgCheck.setImageResource(R.drawable.checkbox_rounded);
                        }

                        changeItemState(imageItem);
                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            } catch (Exception e) {
            }
            // The thumbnail loads from the image file's absolute path as a file URI.
            final String path = PATH + imageItem.getFile().getAbsolutePath();
            ImageLoader.getInstance().displayImage(
                    path, holder.imageThumb,
                    options);
        } else {
            final HeaderItem headerItem = (HeaderItem) item;

            if (maxSelect == -1) {
                holder.imgCheckAll.setVisibility(View.VISIBLE);
            } else {
                holder.imgCheckAll.setVisibility(View.GONE);
            }

            if (headerItem.isSelected()) {
                holder.imgCheckAll.setImageResource(R.drawable.ic_checked_rounded);
            } else {
                holder.imgCheckAll.setImageResource(R.drawable.checkbox_rounded);
            }

            try {
                holder.imgCheckAll.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Toggles the header flag and its icon, then applies the same state to
                        // every image in the group.
                        if (!headerItem.isSelected()) {
                            headerItem.setSelected(true);
                            holder.imgCheckAll.setImageResource(R.drawable.ic_checked_rounded);
                            clickSelectAllButton(headerItem, true);
                        } else {
                            headerItem.setSelected(false);
                            holder.imgCheckAll.setImageResource(R.drawable.checkbox_rounded);
                            clickSelectAllButton(headerItem, false);
                        }
                    }
                });
            } catch (Exception e) {
            }

            // Sets the header's name and image count from the HeaderItem.
            holder.timeHeader.setText(headerItem.getName());
            holder.totalCount.setText(headerItem.getCount() + "");
        }

        // Removing before adding keeps at most one entry per holder, even though the same holder
        // is bound many times.
        mViewHolders.remove(holder);
        mViewHolders.add(holder);
    }

    /**
     * Marks only unselected items, headers included, as not focus-enabled, so their overlay
     * appears after the rebind triggered by notifyDataSetChanged. Selected items stay as they are.
     */
    public void disable() {
        for (Item item : mItemList) {
            if (!item.isSelected()) {
                item.setEnableForcus(false);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Clears the disabled state on every item and rebinds so all overlays hide again.
     */
    public void enable() {
        for (Item item : mItemList) {
            item.setEnableForcus(true);
        }

        notifyDataSetChanged();
    }

    /**
     * Expects the item's selected flag to be already flipped, and should be called once per flip.
     * Removing an absent item does nothing, but adding does not check for duplicates, so calling
     * it twice for a selected item lists that item twice.
     */
    public void changeItemState(ImageItem item) {

        if (!item.isSelected()) {
            mImageItemListSelected.remove(item);
        } else {
            mImageItemListSelected.add(item);
        }

        onSelectItemImageGallery.onSelectItemGallery(mImageItemListSelected);

        HeaderItem header = null;
        List<ImageItem> groupItems = null;

        // Searches the groups for the one holding the item. If none matches, the method returns
        // and no header changes.
        for (HeaderItem headerItem : mItemListHashMap.keySet()) {
            groupItems = mItemListHashMap.get(headerItem);

            if (groupItems.contains(item)) {
                header = headerItem;
                break;
            }
        }

        if (header == null) {
            return;
        }

        // 0 - empty
        // 1 - all selected
        // 2 - all not selected
        // 3 - not all selected
        int groupState = 0;

        // The loop is a small state machine that stops early once the group is mixed. For example,
        // [selected, selected, unselected] moves 0→1→1→3, while [unselected, unselected] ends at
        // 2. An empty group stays at 0.
        for (ImageItem groupItem : groupItems) {
            if (groupState == 3) {
                break;
            }

            switch (groupState) {
                case 0:
                    if (groupItem.isSelected()) {
                        groupState = 1;
                    } else {
                        groupState = 2;
                    }

                    break;
                case 1:
                    if (!groupItem.isSelected()) {
                        groupState = 3;
                    }
                    break;
                case 2:
                    if (groupItem.isSelected()) {
                        groupState = 3;
                    }
            }
        }

        // A header is checked only when every image in its group is selected. In the empty case
        // (state 0) the header flag is left unchanged.
        if (groupState == 1) {
            header.setSelected(true);
        } else if (groupState == 2) {
            header.setSelected(false);
        } else if (groupState == 3) {
            header.setSelected(false);
        }

        // Refreshes only the header's icon in any holder currently bound to it, without a full
        // rebind.
        updateItemState(header);
    }

    /**
     * Matches holders by reference and picks imgCheckAll for headers and imgCheck for images,
     * since each holder type fills only its own fields.
     */
    private void updateItemState(Item item) {
        for (ViewHolder h : mViewHolders) {
            if (h.item == item) {
                ImageView imgView;

                if (item instanceof HeaderItem) {
                    imgView = h.imgCheckAll;
                } else {
                    imgView = h.imgCheck;
                }

                if (item.isSelected()) {
                    imgView.setImageResource(R.drawable.ic_checked_rounded);
                } else {
                    imgView.setImageResource(R.drawable.checkbox_rounded);
                }
            }
        }
    }

    /**
     * Applies one state to a whole group. Each image is removed before it is re-added, so it
     * appears once in the selected list whatever its earlier state. For example, selecting all of
     * a group of three images in which one was already selected leaves those three listed once
     * each. maxSelect is not consulted here.
     */
    public void clickSelectAllButton(HeaderItem item, boolean b) {
        List<ImageItem> listImgItem = mItemListHashMap.get(item);
        // Returns without changes or a callback when the header is not a key of the current map.
        if (listImgItem ==null ) return;

        for (ImageItem t : listImgItem) {
            mImageItemListSelected.remove(t);

            if (b) {
                mImageItemListSelected.add(t);
            }

            t.setSelected(b);
        }

        // Updates only the icons of holders bound to this group's images. Rows bound later take
        // their state from the flags set above.
        for (ViewHolder h : mViewHolders) {
            if (listImgItem.contains(h.item)) {
                if (b) {
                    h.imgCheck.setImageResource(R.drawable.ic_checked_rounded);
                } else {
                    h.imgCheck.setImageResource(R.drawable.checkbox_rounded);
                }
            }
        }
        // The callback fires once per group action, not once per image.
        onSelectItemImageGallery.onSelectItemGallery(mImageItemListSelected);
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    /**
     * Returns the live flat list that backs positions, not a copy.
     */
    public List<Item> getItemList() {
        return mItemList;
    }

    public interface OnSelectItemImageGallery {
        void onSelectItemGallery(List<ImageItem> imageItems);
    }


    /**
     * One holder class serves both layouts. Android's findViewById returns null for ids missing
     * from the inflated layout, so image fields are null in header holders and header fields are
     * null in image holders. onBindViewHolder touches only the fields for the item's type.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        int position;
        /**
         * The item last bound to this holder, used to match holders to items by reference.
         */
        Item item;

        public ImageView imageThumb;
        public ImageView imgCheck;

        public TextView timeHeader;
        public TextView totalCount;
        public ImageView imgCheckAll;
        public View view;

        public ViewHolder(View itemView) {
            super(itemView);

            imageThumb = (ImageView) itemView
                    .findViewById(R.id.mage_video_music_child_img_thumb);
            imgCheck = (ImageView) itemView
                    .findViewById(R.id.mage_video_music_child_img_check);

            timeHeader = (TextView) itemView
                    .findViewById(R.id.image_video_music_header_item_time_txt);
            totalCount = (TextView) itemView
                    .findViewById(R.id.image_video_music_header_item_total_txt);
            imgCheckAll = (ImageView) itemView
                    .findViewById(R.id.image_video_music_header_item_select_img);
            view = itemView.findViewById(R.id.mage_video_music_child_view_trans);

        }
    }
}
