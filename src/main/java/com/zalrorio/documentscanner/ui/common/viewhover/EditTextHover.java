/*
 * Draggable, scalable and rotatable text box built on WindowHover, made of a RelativeLayout group
 * holding an EditText, a control handle and an anchor view. initViews must run before bindEvents,
 * because the listeners use those children. Typing resizes the group to fit the text. A click on
 * the box turns on editing and the keyboard, while starting a drag, or tapping the surrounding
 * view in the IDLE state, turns editing off. The two inner updaters expose the group's position,
 * scale and rotation, and getTextXY combines them into the text's position in the group's parent
 * coordinates.
 */
package com.zalrorio.documentscanner.ui.common.viewhover;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tom_roush.harmony.awt.geom.AffineTransform;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.utils.Utils;

public class EditTextHover extends WindowHover implements View.OnClickListener {
    private static final String TAG = "EditTextHover";
    /**
     * The last scale accepted by EditTextHoverUpdater.setScale; values outside
     * mMinScale..mMaxScale never reach it.
     */
    public float mCurrentScale = 1f;
    private float mMinScale = 1f;
    private float mMaxScale = 3f;
    /**
     * Stays -1 until the first text change, then is fixed at the EditText's height in lines at
     * that moment.
     */
    private int minLineCount = -1;
    private final EditTextControlHoverUpdater mEditTextControlHoverUpdater = new EditTextControlHoverUpdater();
    private final EditTextHoverUpdater mEditTextHoverUpdater = new EditTextHoverUpdater();

    public EditText mHoverView;
    public RelativeLayout mHoverGroupView;
    public View mAnchorView;
    public ImageView mControlView;

    /**
     * Lower bounds of 80dp each; a resize never sets the group below them.
     */
    private int mMinWidthHoverViewGroup;
    private int mMinHeightHoverViewGroup;

    public EditTextHover(Context context) {
        super(context);
        mMinWidthHoverViewGroup = (int) Utils.convertDpToPixel(80, context);
        mMinHeightHoverViewGroup = (int) Utils.convertDpToPixel(80, context);
    }

    public EditTextHover(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMinWidthHoverViewGroup = (int) Utils.convertDpToPixel(80, context);
        mMinHeightHoverViewGroup = (int) Utils.convertDpToPixel(80, context);
    }

    @Override
    public void initViews() {
        super.initViews();
        mHoverGroupView = findViewById(R.id.rl_hover_group_view);
        mHoverView = mHoverGroupView.findViewById(R.id.et_hover_view);
        mControlView = mHoverGroupView.findViewById(R.id.iv_control_view);
        mAnchorView = mHoverGroupView.findViewById(R.id.anchor_view);
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        setOnClickListener(this);
        mHoverView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, deletions included, so the box can shrink as well as grow.
                changeHoverGroupViewSizeToFitText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        setHoverViewListener(new HoverViewListener() {
            @Override
            public void onPreparingTranslation() {
                // Editing is switched off before a drag, so touches move the box instead of
                // placing a cursor, and the control handle is shown.
                mHoverView.clearFocus();
                mHoverView.setFocusableInTouchMode(false);
                mHoverView.setFocusable(false);
                mControlView.setVisibility(VISIBLE);
                Log.d(TAG, "Hover View onPreparingTranslation");
            }

            @Override
            public void onMoving() {
                Log.d(TAG, "Hover View onMoving");
            }

            @Override
            public void onRelease() {
                Log.d(TAG, "Hover View onRelease");
            }

            @Override
            public void onClicked() {
                mControlView.setVisibility(VISIBLE);

                mHoverView.setFocusableInTouchMode(true);
                mHoverView.setFocusable(true);
                // Moves the cursor to the end of the existing text before the keyboard opens.
                mHoverView.setSelection(mHoverView.getText().length());
                Utils.showKeyboard(getContext(), mHoverView);
                Log.d(TAG, "Hover View onClicked");
            }
        });

    }

    private void changeHoverGroupViewSizeToFitText(CharSequence charSequence) {
        if (minLineCount == -1) {
            // For example, a height of 150 with a line height of 50 gives 3 lines; padding is not
            // subtracted here, unlike maxLineCountView below.
            minLineCount = Math.round(mHoverView.getHeight() * 1f / mHoverView.getLineHeight());
        }

        // The width of one "i" is added to the measured text width as a margin.
        float widthI = mHoverView.getPaint().measureText("i");
        String str = charSequence.toString();
        float horizontalPadding = mHoverView.getPaddingLeft() + mHoverView.getPaddingRight();
        float verticalPadding = mHoverView.getPaddingTop() + mHoverView.getPaddingBottom();
        int recyclerViewWidth = getWidth();
        float realWidthOfEditText = mHoverView.getWidth() - horizontalPadding;
        RelativeLayout.LayoutParams rootLayoutParams = (RelativeLayout.LayoutParams) mHoverGroupView.getLayoutParams();
        int width = rootLayoutParams.width;
        int height = rootLayoutParams.height;

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mHoverView.getLayoutParams();
        Rect bounds = new Rect();
        TextPaint textPaint = mHoverView.getPaint();
        int length = str.length();
        textPaint.getTextBounds(str, 0, length, bounds);
        float textWidth = bounds.width() + widthI;

        // Grows the group by the overflow. For example, group width 300, content width 260 and
        // text width 290 give 330. That width is used if it fits in this view's width; otherwise
        // the group is capped at this view's width.
        if (textWidth > realWidthOfEditText) {
            int newWidth = (int) (width + (textWidth - realWidthOfEditText));

            // Grow up to the available width; the extra "i" margin is only kept when capped
            if (newWidth <= recyclerViewWidth) {
                recyclerViewWidth = newWidth;
                widthI = 0;
            }
            realWidthOfEditText = recyclerViewWidth -
                    horizontalPadding
                    - (p.leftMargin + p.rightMargin)
                    - widthI;
            width = recyclerViewWidth;
        } else {
            // Shrinks by the unused content width only while the group is wider than its minimum.
            // For example, 300 - (260 - 200) gives 240; the 80dp floor is applied later.
            if (mHoverGroupView.getWidth() > mMinWidthHoverViewGroup) {
                width = (int) (width - (realWidthOfEditText - textWidth));
            }
        }

        // Number of lines that fit in the EditText's content height, rounded to the nearest whole
        // line.
        int maxLineCountView = Math.round((mHoverView.getHeight() - verticalPadding) / mHoverView.getLineHeight());
        int currentLineCount = mHoverView.getLineCount();
        Log.d(TAG, String.format("currentLineCount : %s, maxLineCountView : %s, lineHeight : %s, realWidthOfEditText : %s, %s, %s ", currentLineCount, maxLineCountView,
                mHoverView.getLineHeight(), realWidthOfEditText, mHoverView.getHeight() - verticalPadding, textWidth));

        boolean haveChangeHeight = false;

        // Grows to fit every line plus the EditText's vertical margins. For example, margins of 10
        // and 10 with 4 lines of 50 give 220.
        if (currentLineCount > maxLineCountView) {
            height = p.topMargin + p.bottomMargin + currentLineCount * mHoverView.getLineHeight();
            haveChangeHeight = true;
        } else if (currentLineCount < maxLineCountView) {
            // Below the line capacity, the fitted height is kept only while the count exceeds
            // minLineCount; otherwise the group returns to the minimum height. An equal count
            // leaves the height as it is.
            if (currentLineCount > minLineCount) {
                height = p.topMargin + p.bottomMargin + currentLineCount * mHoverView.getLineHeight();
                haveChangeHeight = true;
            }

            if (!haveChangeHeight) {
                height = mMinHeightHoverViewGroup;
            }
        }

        // The minimum clamp applies only when the width or height differs from the current layout
        // params; setLayoutParams then requests a new layout.
        if (rootLayoutParams.width != width || rootLayoutParams.height != height) {
            width = width < mMinWidthHoverViewGroup ? mMinWidthHoverViewGroup : width;
            height = height < mMinHeightHoverViewGroup ? mMinHeightHoverViewGroup : height;

            Log.d(TAG, " changeHoverGroupViewSizeToFitText change layout ");
            rootLayoutParams.width = width;
            rootLayoutParams.height = height;
            mHoverGroupView.setLayoutParams(rootLayoutParams);
        }
    }

    public float getMinScale() {
        return mMinScale;
    }

    public void setMinScale(float scale) {
        mMinScale = scale;
    }

    public float getMaxScale() {
        return mMaxScale;
    }

    public void setMaxScale(float scale) {
        mMaxScale = scale;
    }

    public float getCurrentScale() {
        return mCurrentScale;
    }

    public PointF getTextXY() {
        Rect rect = new Rect();
        TextPaint textPaint = mHoverView.getPaint();
        textPaint.getTextBounds(mHoverView.getText().toString(), 0, mHoverView.getText().length(), rect);
        // Top of the text block when its lines, each taken as the measured bounds height, are
        // centered vertically, plus 2dp, with the result clamped at 0.
        float y = ((float) mHoverView.getHeight()) / 2 - ((float) mHoverView.getLineCount()) * ((float) rect.height()) / 2 + Utils.convertDpToPixel(2, getContext());

        if (y < 0) {
            y = 0;
        }

        PointF lastPoint = new PointF();
        // Treats the group as scaled about its center, so the scaled left edge moves left by
        // (scale - 1) * width / 2. For example, x 100, width 200 and scale 1.5 give 50.
        float centerFromGroupX = mHoverGroupView.getX() - (mEditTextHoverUpdater.getViewScale() - 1) * mHoverGroupView.getWidth() / 2;
        float centerFromGroupY = mHoverGroupView.getY() - (mEditTextHoverUpdater.getViewScale() - 1) * mHoverGroupView.getHeight() / 2;

        float x = centerFromGroupX + mHoverView.getPaddingLeft() * mEditTextHoverUpdater.getViewScale();
        // Adds the scaled text offset, the top padding and one text-bounds height, which places y2
        // at the bottom of the first line's bounds.
        float y2 = centerFromGroupY + y * mEditTextHoverUpdater.getViewScale() + mHoverView.getPaddingTop() * mEditTextHoverUpdater.getViewScale() + rect.height() * mEditTextHoverUpdater.getViewScale();

        // Rotate the text origin around the center of the scaled group view
        float pivotX = mHoverGroupView.getWidth() * mEditTextHoverUpdater.getViewScale() / 2 + centerFromGroupX;
        float pivotY = mHoverGroupView.getHeight() * mEditTextHoverUpdater.getViewScale() / 2 + centerFromGroupY;
        // The view rotation is in degrees while AffineTransform takes radians; the pivot is the
        // center of the scaled group.
        AffineTransform m = AffineTransform.getRotateInstance(Math.toRadians(mEditTextControlHoverUpdater.getViewRotation()), pivotX, pivotY);
        float[] pt = {x, y2};
        // Transforms the one point in place within the same array.
        m.transform(pt, 0, pt, 0, 1);

        lastPoint.set(pt[0], pt[1]);

        return lastPoint;
    }

    public Paint getEditTextPaint() {
        return mHoverView.getPaint();
    }

    public float getEditTextRotation() {
        return mEditTextControlHoverUpdater.getViewRotation();
    }

    public float getEditTextScale() {
        return mEditTextHoverUpdater.getViewScale();
    }


    @Override
    public void onClick(View view) {
        if (view == this) {
            // mState comes from WindowHover; only in IDLE does a tap on the surrounding view end
            // editing and hide the handle.
            if (mState == State.IDLE) {
                Utils.hideKeyboardFrom(getContext(), mHoverView);

                mHoverView.clearFocus();
                mHoverView.setFocusableInTouchMode(false);
                mHoverView.setFocusable(false);
                mControlView.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public HoverViewUpdater getViewHoverUpdater() {
        return mEditTextHoverUpdater;
    }

    @Override
    public ControlViewUpdater getControlViewUpdater() {
        return mEditTextControlHoverUpdater;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Reads and writes the position on the group view, but reports the width and height of the
     * EditText alone.
     */
    class EditTextHoverUpdater extends HoverViewUpdater {

        @Override
        public View getView() {
            return mHoverView;
        }

        @Override
        public int getViewWidth() {
            return mHoverView.getWidth();
        }

        @Override
        public int getViewHeight() {
            return mHoverView.getHeight();
        }

        @Override
        public void setViewXY(int x, int y) {
            mHoverGroupView.setX(x);
            mHoverGroupView.setY(y);
        }

        @Override
        public int[] getViewXY() {
            return new int[]{(int) mHoverGroupView.getX(), (int) mHoverGroupView.getY()};
        }

        @Override
        public float getViewScale() {
            return mHoverGroupView.getScaleX();
        }

        @Override
        public int[] getAbsoluteViewXY() {
            int[] location = new int[2];
            getView().getLocationOnScreen(location);

            // Subtracts the stored window origin from the screen location, which gives a position
            // relative to the hover window.
            location[0] -= absolutelyWindowLeft;
            location[1] -= absolutelyWindowTop;
            return location;
        }


        @Override
        public void setScale(float scale) {
            // Out-of-range scales are ignored rather than clamped. The handle gets the inverse
            // scale so it keeps its on-screen size; for example, group scale 2 gives a handle
            // scale of 0.5.
            if (scale >= getMinScale() && scale <= getMaxScale()) {
                mHoverGroupView.setScaleX(scale);
                mHoverGroupView.setScaleY(scale);
                float subScale = 1f / scale;
                mControlView.setScaleX(subScale);
                mControlView.setScaleY(subScale);

                mCurrentScale = scale;
            }
        }

    }

    class EditTextControlHoverUpdater extends ControlViewUpdater {
        private PointF anchorPoint = new PointF();
        private PointF pivotPoint = new PointF();

        @Override
        public View getView() {
            return mControlView;
        }

        @Override
        public void rotateView(double degree) {
            float degrees = (float) degree;
            mHoverGroupView.setRotation(degrees);
        }

        @Override
        public PointF getPivot() {
            // Center of the unscaled, unrotated layout box; getWidth() / 2 uses integer division.
            pivotPoint.set(mHoverGroupView.getX() + mHoverGroupView.getWidth() / 2, mHoverGroupView.getY() + mHoverGroupView.getHeight() / 2);
            return pivotPoint;
        }

        @Override
        public float[] getDeltaToCenterRight() {
            // The result is the anchor's half width and half height; for example, a 40x24 anchor
            // gives {20, 12}, and odd sizes round down.
            anchorPoint.set(mAnchorView.getX() + mAnchorView.getWidth() / 2, mAnchorView.getY() + mAnchorView.getHeight() / 2);
            return new float[]{anchorPoint.x - mAnchorView.getX(), anchorPoint.y - mAnchorView.getY()};
        }

        @Override
        public float getViewRotation() {
            return mHoverGroupView.getRotation();
        }
    }
}
