/*
 * Bottom sheet for choosing how documents are sorted, backed by two PreferencesHelper entries:
 * KEY_SORT_TYPE holds a SortType name and KEY_SORT_ASC holds the direction. initViews reads both,
 * labels the options for the current direction and checks the current type. A click writes the new
 * choice, dismisses the sheet and then calls the listener. No values are passed to the listener,
 * so it has to reread the preferences.
 */
package com.zalrorio.documentscanner.views.common.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.document.DocumentListPresenter;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.views.common.base.BaseBottomSheetDialog;

public class SortBottomSheetDialog extends BaseBottomSheetDialog implements View.OnClickListener {
    private static final String TAG = "SortBottomSheetDialog";
    private DocumentListPresenter.SortType sortType;
    private boolean asc;
    private CheckedTextView textSortDateCreated;
    private CheckedTextView textSortDateModified;
    private CheckedTextView textSortName;
    private SortEventListener listener;

    public SortBottomSheetDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Stretches the window to fill the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textSortDateCreated = findViewById(R.id.bottom_sheet_sort_date_created);
        textSortDateModified = findViewById(R.id.bottom_sheet_sort_date_modified);
        textSortName = findViewById(R.id.bottom_sheet_sort_name);
        // Ascending is the default when nothing has been stored yet.
        asc = PreferencesHelper.get().getBoolean("KEY_SORT_ASC", true);
        // NAME is the default; a stored string that matches no SortType constant makes valueOf
        // throw IllegalArgumentException.
        sortType = DocumentListPresenter.SortType.valueOf(PreferencesHelper.get().getString("KEY_SORT_TYPE", DocumentListPresenter.SortType.NAME.name()));
        // All three labels follow the single stored direction, because every sort type shares that
        // direction.
        textSortName.setText(asc ? getContext().getString(R.string.sort_name_asc) : getContext().getString(R.string.sort_name_dsc));
        textSortDateCreated.setText(asc ? getContext().getString(R.string.sort_created_asc) : getContext().getString(R.string.sort_created_dsc));
        textSortDateModified.setText(asc ? getContext().getString(R.string.sort_modified_asc) : getContext().getString(R.string.sort_modified_dsc));
        textSortName.setChecked(sortType == DocumentListPresenter.SortType.NAME);
        textSortDateCreated.setChecked(sortType == DocumentListPresenter.SortType.CREATED);
        textSortDateModified.setChecked(sortType == DocumentListPresenter.SortType.MODIFIED);
    }

    @Override
    public void bindEvents() {
        textSortName.setOnClickListener(this);
        textSortDateCreated.setOnClickListener(this);
        textSortDateModified.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // NAME also covers any view id not listed below.
        DocumentListPresenter.SortType sortType = DocumentListPresenter.SortType.NAME;
        switch (view.getId()) {
            case R.id.bottom_sheet_sort_date_created:
                sortType = DocumentListPresenter.SortType.CREATED;
                break;
            case R.id.bottom_sheet_sort_date_modified:
                sortType = DocumentListPresenter.SortType.MODIFIED;
                break;
            case R.id.bottom_sheet_sort_name:
                sortType = DocumentListPresenter.SortType.NAME;
                break;
        }
        // Example: with NAME ascending stored, tapping Name writes KEY_SORT_ASC as false and keeps
        // NAME, while tapping Created writes CREATED and leaves the direction ascending.
        if (sortType == this.sortType) {
            // same type picked again: toggle the sort direction
            PreferencesHelper.get().putBoolean("KEY_SORT_ASC", !this.asc);
            // Preferences are written before dismiss and the listener call, so a listener that
            // reads them sees the new value.
            dismiss();
            if (listener != null) {
                listener.onSortTypeConfirmed();
            }
        } else {
            PreferencesHelper.get().putString("KEY_SORT_TYPE", sortType.name());
            dismiss();
            if (listener != null) {
                listener.onSortTypeConfirmed();
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_main_sort_bottom_sheet;
    }

    /**
     * The listener is optional; without one, a click still stores the choice and closes the sheet.
     */
    public void setListener(SortEventListener listener) {
        this.listener = listener;
    }


    public interface SortEventListener {
        void onSortTypeConfirmed();
    }
}
