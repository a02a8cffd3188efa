package com.zalrorio.documentscanner.ui.common.singnaturemodule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText ruled like notepaper: a line under every text line, and on down to the bottom of
 * the view when the text is shorter than it.
 */
public class LinedEditText extends AppCompatEditText {

    private final Paint mLinePaint = new Paint();

    public LinedEditText(Context context) {
        this(context, null);
    }

    public LinedEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public LinedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(0x66808080);
        mLinePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int lineHeight = getLineHeight();
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int bottom = Math.max(getHeight(), getLineCount() * lineHeight + getPaddingTop() + getPaddingBottom());
        // The first rule sits on the first line's baseline, the rest one line height apart.
        int baseline = getLineCount() > 0 && getLayout() != null
                ? getLineBounds(0, null) : getPaddingTop() + lineHeight;
        for (int y = baseline + 1; y < bottom; y += lineHeight) {
            canvas.drawLine(left, y, right, y, mLinePaint);
        }
        super.onDraw(canvas);
    }
}
