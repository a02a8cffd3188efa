/*
 * Shows a list of folders in a dialog; tapping a folder hands it to a registered callback and then
 * closes the dialog. newInstance stores the folder list in the arguments Bundle. initViews reads
 * the list back and builds the adapter with this dialog as its click listener. The adapter then
 * calls onClickItemGalleryFolder, which forwards the folder to CallBackDialogFolderGallery. A tap
 * on the backdrop layout closes the dialog without choosing a folder.
 */
package com.zalrorio.documentscanner.views.pagepicker.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.Folder;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;
import com.zalrorio.documentscanner.views.pagepicker.adapters.AdapterFolderGallery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FolderGalleryDialog extends BaseDialog implements AdapterFolderGallery.OnClickItemGallery {

    private ConstraintLayout mLayoutParent;

    /**
     * Starts as an empty list, so setupRecyclerView still has a list when the dialog was created
     * without arguments.
     */
    private List<Folder> modelGalleryFolders = new ArrayList<>();
    private RecyclerView rvFolderGallery;
    private CallBackDialogFolderGallery callBackDialogFolderGallery;
    private static final String FOLDER_LIST_KEY = "FOLDER_LIST_KEY";

    public FolderGalleryDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogGray);
    }

    public static FolderGalleryDialog newInstance(List<Folder> folderList) {
        FolderGalleryDialog folderGalleryDialog = new FolderGalleryDialog();
        Bundle args = new Bundle();
        // The cast needs a list type that implements Serializable, such as ArrayList; any other
        // list type fails here with a ClassCastException.
        args.putSerializable(FOLDER_LIST_KEY, (Serializable) folderList);

        folderGalleryDialog.setArguments(args);
        return folderGalleryDialog;
    }

    public void setCallBackDialogFolderGallery(CallBackDialogFolderGallery callBackDialogFolderGallery) {
        this.callBackDialogFolderGallery = callBackDialogFolderGallery;
    }

    public interface CallBackDialogFolderGallery {
        void onClickItemFolder(Folder folder);
    }

    @Override
    public void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        rvFolderGallery = view.findViewById(R.id.dialog_folder_gallery_rv);
        mLayoutParent = view.findViewById(R.id.dialog_folder_parent_layout);
        // The parent layout fills the dialog, so a tap outside the list closes it.
        // dismissAllowingStateLoss also works after the host's state has been saved, where plain
        // dismiss would throw.
        mLayoutParent.setOnClickListener(v -> dismissAllowingStateLoss());

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The list is read back under the same key newInstance used. It must be in place
            // before setupRecyclerView hands it to the adapter.
            modelGalleryFolders = (List<Folder>) bundle.getSerializable(FOLDER_LIST_KEY);
        }

        setupRecyclerView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The animation style is set only here, once the Dialog and its window exist, so showing
        // and hiding slide in and out.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.SlideUpDownDialogAnimation;

    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent window background means only the inflated layout draws, with no default
        // dialog frame behind it.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void setupRecyclerView() {
        AdapterFolderGallery mAdapter = new AdapterFolderGallery(modelGalleryFolders, getActivity(), this);
        // The adapter is built once from the argument list, so fixed sizing holds for the life of
        // the dialog.
        rvFolderGallery.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rvFolderGallery.setLayoutManager(mLayoutManager);
        rvFolderGallery.setAdapter(mAdapter);
    }

    @Override
    public void onClickItemGalleryFolder(Folder folder) {
        // The callback runs before dismiss, so the receiver gets the folder while the dialog is
        // still attached.
        if (callBackDialogFolderGallery != null) callBackDialogFolderGallery.onClickItemFolder(folder);
        Log.d("onClickFolder", "onClickItemGalleryFolder: " + folder.getFolderName());
        dismiss();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_folder_gallery;
    }
}
