/*
 * A vertical, centered label with a mark drawn under it. setSelectedTagName sets the text.
 * setSelected rotates the mark to 180 degrees when selected and back to 0 otherwise, with a 200 ms
 * animation. The view keeps its own selected flag for this.
 */
package com.zalrorio.documentscanner.ui.common;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalrorio.documentscanner.R;

public class MainTagSpinner extends LinearLayout {

    private ImageView mark;
    private TextView name;
    /**
     * Read only by animateMark, which picks the mark's rotation from it.
     */
    private boolean selected = false;

    public MainTagSpinner(Context context) {
        super(context);
        init();
    }

    public MainTagSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainTagSpinner(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        this.setGravity(Gravity.CENTER);
        this.setOrientation(VERTICAL);
        name = new TextView(getContext());
        name.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setGravity(Gravity.CENTER);
        // A long tag name stays on one line and is cut with an ellipsis at the end.
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);

        mark = new ImageView(getContext());
        // CENTER draws the mark at its own size without scaling.
        mark.setScaleType(ImageView.ScaleType.CENTER );
        mark.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.main_ic_spinner_mark));
        addView(name);
        addView(mark);
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.selected = isSelected;
        animateMark();
    }

    public void setSelectedTagName(String tagName){
        name.setText(tagName);
    }

    private void animateMark() {
        mark.clearAnimation();
        // The rotation target is absolute, so calling twice with the same state leaves the mark
        // where it is.
        mark.animate().rotation(selected? 180 : 0).setDuration(200).start();

    }
}
