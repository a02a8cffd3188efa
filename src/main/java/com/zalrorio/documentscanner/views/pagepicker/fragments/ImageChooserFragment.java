/*
 * Shows device images in a grid grouped under headers, lets the user select some up to an optional
 * cap, and reports the selection to the host activity. initViews creates ImageChooserPresenter and
 * posts its load to a private HandlerThread. The presenter answers through onRefresh, which builds
 * or refreshes the grid. Each selection change comes back through onSelectItemGallery, which
 * updates the import button, the counter and the adapter's enabled state. The host activity must
 * implement OnListSelect, because onActivityCreated casts it. A folder picked in
 * FolderGalleryDialog filters the presenter and resets the selection shown.
 */
package com.zalrorio.documentscanner.views.pagepicker.fragments;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.pagepicker.ImageChooserPresenter;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.Folder;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.HeaderItem;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.ImageChooserViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.ImageItem;
import com.zalrorio.documentscanner.views.common.base.BaseFragment;
import com.zalrorio.documentscanner.views.pagepicker.adapters.AdapterImportGallery;
import com.zalrorio.documentscanner.views.pagepicker.dialogs.FolderGalleryDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageChooserFragment extends BaseFragment implements ImageChooserViewCallback, AdapterImportGallery.OnSelectItemImageGallery, FolderGalleryDialog.CallBackDialogFolderGallery, View.OnClickListener {
    private static final String KEY_MAX_PAGE = "key_max_page";

    public ImageChooserPresenter mImageChooserPresenter;

    /**
     * -1 means no cap on selection. newInstance always stores a value, which getData copies here.
     */
    private int maxSelect = -1;

    private RecyclerView mRvAlbum;

    private CardView mBtnImport;

    private ConstraintLayout mLayoutWaiting;

    private TextView mTxtSelect;

    private Handler mBackgroundHandler;

    public AdapterImportGallery adapterImportGallery;

    private OnListSelect onCallBackListSelect;


    public static ImageChooserFragment newInstance(int pageMax) {
        Bundle args = new Bundle();
        args.putInt(KEY_MAX_PAGE, pageMax);
        ImageChooserFragment imageChooserFragment = new ImageChooserFragment();
        imageChooserFragment.setArguments(args);
        return imageChooserFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Throws ClassCastException if the host activity does not implement OnListSelect; every
        // later report goes through this reference.
        onCallBackListSelect = (OnListSelect) getActivity();
    }

    public ImageChooserFragment() {
    }

    @Override
    public int getFragmentLayoutId() {
        return R.layout.fragment_chooser_layout;
    }

    @Override
    public void initViews(View view, Bundle savedInstanceState) {
        // getData must run first so maxSelect is set before the adapter is built. findViewById
        // must create the presenter before the posted load can use it.
        getData();
        findViewById(view);
        // Loading runs on the background thread so the UI thread stays free; the result returns
        // through onRefresh.
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                mImageChooserPresenter.load();
            }
        });
        // The import button stays hidden until onSelectItemGallery reports at least one selected
        // image.
        mBtnImport.setVisibility(View.INVISIBLE);
    }

    private void getData() {
        if (getArguments() != null) {
            maxSelect = getArguments().getInt(KEY_MAX_PAGE);
        }
    }


    private void findViewById(View view) {
        mImageChooserPresenter = new ImageChooserPresenter((AppCompatActivity) getActivity(), this);
        mRvAlbum = view.findViewById(R.id.import_gallery_rv);
        mBtnImport = view.findViewById(R.id.import_gallery_import_btn);
        mBtnImport.setOnClickListener(this);
        mLayoutWaiting = view.findViewById(R.id.import_gallery_layout_waitting);
        mLayoutWaiting.setVisibility(View.VISIBLE);
        mTxtSelect = view.findViewById(R.id.import_gallery_txt_number_select);
    }


    private void setupRecyclerView(HashMap<HeaderItem, List<ImageItem>> imageItemList) {
        // The layout manager is null only on the first refresh, so it marks first use. Later
        // refreshes reuse the same adapter and only swap its data.
        if (mRvAlbum.getLayoutManager() == null) {
            adapterImportGallery = new AdapterImportGallery(getActivity(), imageItemList, maxSelect, this);
            mRvAlbum.setHasFixedSize(true);

            // one column per 120dp of screen width
            int width = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
            // Converts pixels to dp and divides by 120. For example, 1080 px at density 2.625
            // gives 411 dp, and 411 / 120 gives 3 columns.
            int n = width / 120;

            GridLayoutManager mGridLayoutManager = new GridLayoutManager(getActivity(), n);
            mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Every position, headers included, takes a single cell of the grid.
                    return 1;
                }
            });
            mRvAlbum.setLayoutManager(mGridLayoutManager);
            mRvAlbum.setAdapter(adapterImportGallery);

        } else {
            adapterImportGallery.load(imageItemList);
            adapterImportGallery.notifyDataSetChanged();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.import_gallery_import_btn:
                // Hands the adapter's current selection to the host activity.
                onCallBackListSelect.onSelectedImageList(adapterImportGallery.getmImageItemListSelected());
            default:
                break;
        }
    }

    @Override
    public void onRefresh(HashMap<HeaderItem, List<ImageItem>> mImageItemList) {
        setupRecyclerView(mImageItemList);
        // Hides the waiting overlay that findViewById made visible before loading began.
        mLayoutWaiting.setVisibility(View.GONE);

        // If the presenter has a selected folder, the host is told about it after each refresh.
        Folder folder = mImageChooserPresenter.getFolderSelected();
        if (folder != null) {
            onCallBackListSelect.onFolderSelected(folder);
        }
    }

    /**
     * Creates the thread and handler lazily on first use, so one background thread serves this
     * fragment until onDestroy quits it.
     */
    private Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("ImageChooserActivity background");
            thread.start();
            mBackgroundHandler = new Handler(thread.getLooper());
        }
        return mBackgroundHandler;
    }

    @Override
    public void onSelectItemGallery(List<ImageItem> models) {
        if (models.size() > 0) {
            mBtnImport.setVisibility(View.VISIBLE);
        } else {
            mBtnImport.setVisibility(View.INVISIBLE);
        }

        if (maxSelect != -1) {
            if (models.size() >= maxSelect) {
                adapterImportGallery.disable();
            } else {
                adapterImportGallery.enable();
            }
            mTxtSelect.setText("(" + models.size() + "/" + maxSelect + ")");
        } else {
            mTxtSelect.setText("(" + models.size() + ")");
        }
        onCallBackListSelect.onSelectedImage(models);
    }

    @Override
    public void onClickItemFolder(Folder folderModelGallery) {
        mImageChooserPresenter.filter(folderModelGallery);
        // Calls onSelectItemGallery with an empty list, so the button is hidden, picking is
        // enabled again, the counter reads zero and the host is told that nothing is selected.
        onSelectItemGallery(new ArrayList<>());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBackgroundHandler != null) {
            // quitSafely, available from API 18, lets messages already due run first; the older
            // quit drops all pending messages.
            if (Build.VERSION.SDK_INT >= 18) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            // Clearing the handler means a later getBackgroundHandler call would start a new
            // thread instead of using a dead looper.
            mBackgroundHandler = null;
        }
    }

    /**
     * The presenter is created in initViews, so this is usable only after the view has been set
     * up.
     */
    public List<Folder> getAllFolders() {
        return mImageChooserPresenter.getAllFolders();
    }

    /**
     * The host activity's contract: live selection changes, the folder the presenter reports after
     * a load, and the final list chosen with the import button.
     */
    public interface OnListSelect {
        void onSelectedImage(List<ImageItem> models);

        void onFolderSelected(Folder folder);

        void onSelectedImageList(List<ImageItem> models);
    }
}
