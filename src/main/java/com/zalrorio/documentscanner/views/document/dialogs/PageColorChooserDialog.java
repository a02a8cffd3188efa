/*
 * Bottom sheet offering four page colour modes. Each of four clickable views maps to one
 * PreferencesConstants.PageColorMode (ORIGINAL, LIGHTEN, GRAY_MODE or BW1), reports it to the
 * OnMagicColor listener and then dismisses. The listener is taken from the host activity in
 * onActivityCreated.
 */
package com.zalrorio.documentscanner.views.document.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.utils.PreferencesConstants;

public class PageColorChooserDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    private OnMagicColor onMagicColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.StyleBottomSheetTrasDialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces any listener given earlier through setDialogStateListener; the host activity
        // must implement OnMagicColor or this cast throws ClassCastException.
        onMagicColor = (OnMagicColor) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_magic_color_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        findViewById(view);
    }

    /**
     * Despite its name, this only attaches this dialog as the click listener of the four option
     * views.
     */
    private void findViewById(View view) {
        view.findViewById(R.id.constraintLayout6).setOnClickListener(this);
        view.findViewById(R.id.constraintLayout7).setOnClickListener(this);
        view.findViewById(R.id.constraintLayout8).setOnClickListener(this);
        view.findViewById(R.id.trash_idcard_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // onMagicColor must be non-null by the time any option is tapped.
        switch (view.getId()) {
            case R.id.constraintLayout6:
                onMagicColor.onPageColorSelected(PreferencesConstants.PageColorMode.ORIGINAL);
                break;
            case R.id.constraintLayout7:
                onMagicColor.onPageColorSelected(PreferencesConstants.PageColorMode.LIGHTEN);
                break;
            case R.id.constraintLayout8:
                onMagicColor.onPageColorSelected(PreferencesConstants.PageColorMode.GRAY_MODE);
                break;
            case R.id.trash_idcard_btn:
                onMagicColor.onPageColorSelected(PreferencesConstants.PageColorMode.BW1);
                break;

        }
        // Runs after every click, including one whose id matches no case.
        dismiss();
    }

    /**
     * Only takes effect if called after onActivityCreated, since that callback overwrites the
     * field.
     */
    public void setDialogStateListener(OnMagicColor onMagicColor) {
        this.onMagicColor = onMagicColor;
    }

    public interface OnMagicColor {
        void onPageColorSelected(PreferencesConstants.PageColorMode pageColorMode);
    }
}
