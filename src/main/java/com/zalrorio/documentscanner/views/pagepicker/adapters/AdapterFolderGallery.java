/*
 * Shows a list of gallery folders, each row with a thumbnail, an image count and a folder name,
 * and passes a tapped folder to the OnClickItemGallery callback. The constructor builds one set of
 * display options for every row and initializes the shared ImageLoader singleton before any row is
 * bound. The options show a placeholder while loading, for an empty URI and on failure. They also
 * downscale the bitmap, cache it on disk and in memory, and honour EXIF orientation. Each bind
 * hides the divider on the last row and loads the thumbnail through loadImage as a file URI.
 */
package com.zalrorio.documentscanner.views.pagepicker.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.core.ImageEditor;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.Folder;

import java.util.ArrayList;
import java.util.List;

public class AdapterFolderGallery extends
        RecyclerView.Adapter<AdapterFolderGallery.ViewHolder> {
    private List<Folder> mFolderList = new ArrayList<>();
    private DisplayImageOptions options;
    private Context context;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    public OnClickItemGallery onClickItemGallery;

    public AdapterFolderGallery(List<Folder> folderList, Context context, OnClickItemGallery onClickItemGallery) {
        mFolderList = folderList;
        this.context = context;
        this.onClickItemGallery = onClickItemGallery;

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_image)
                .showImageForEmptyUri(R.drawable.no_image)
                .preProcessor(new BitmapProcessor() {

                    // Bitmaps wider than 320 px are scaled by 320 / width, so the result is 320
                    // wide. For example, a 1280-wide bitmap gets the factor 0.25. Bitmaps 320 px
                    // wide or narrower are returned unchanged.
                    @Override
                    public Bitmap process(Bitmap bmp) {
                        if (320.0F < bmp.getWidth()) {
                            bmp = ImageEditor.resizeFast(bmp, 320.0F
                                    / bmp.getWidth());
                        }
                        return bmp;
                    }
                }) // resize
                .cacheOnDisc(true)
                .showImageOnFail(R.drawable.no_image)
                .cacheInMemory(true)
                .considerExifParams(true).build();
        // The loader is a process-wide singleton, so it must be initialized here before
        // displayImage is called in any bind.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_import_gallery_folder_gallery_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,  final int position) {
        final Folder folder = mFolderList.get(position);
        // Only the last row hides its divider. The else branch is needed because a recycled holder
        // that last showed the final row would otherwise keep its divider hidden.
        if (position == mFolderList.size() -1) {
            holder.line.setVisibility(View.GONE);
        } else {
            holder.line.setVisibility(View.VISIBLE);
        }
        loadImage(folder, R.drawable.placeholder, holder);
        holder.txtCount.setText(folder.getCount() + "");
        holder.txtFolderName.setText(folder.getFolderName());
        // The listener is replaced on every bind so that a recycled row reports the folder it
        // currently shows, not the one it showed before.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickItemGallery.onClickItemGalleryFolder(folder);
            }
        });
    }

    private void loadImage(Folder folder, final int index, final ViewHolder holder) {
        final String path = AdapterImportGallery.PATH + folder.getThumbnailPath();
        Log.d("aaa", "loadImage: " + path);
        // Passing the shared options makes the placeholder, 320 px downscale and caching apply to
        // every folder thumbnail.
        ImageLoader.getInstance().displayImage(
                path, holder.imgItem,
                options);

    }

    @Override
    public int getItemCount() {
        return mFolderList.size();
    }

    /**
     * Looks up the row's views once per inflation, so binds only set their content.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgItem;
        public TextView txtCount;
        public TextView txtFolderName;
        public ConstraintLayout parentLayout;
        public View line;

        public ViewHolder(View itemView) {
            super(itemView);
            imgItem= itemView.findViewById(R.id.item_import_gallery_folder_img);
            txtCount = itemView.findViewById(R.id.item_import_gallery_txt_count);
            txtFolderName = itemView.findViewById(R.id.item_import_gallery_txt_name_folder);
            parentLayout = itemView.findViewById(R.id.item_import_gallery_parent_layout);
            line = itemView.findViewById(R.id.view3);




        }
    }


    /**
     * Called with the Folder bound to the row the user tapped.
     */
    public interface OnClickItemGallery {
        void onClickItemGalleryFolder(Folder folder);
    }
}
