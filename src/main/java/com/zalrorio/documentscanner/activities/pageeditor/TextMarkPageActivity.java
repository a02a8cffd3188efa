/*
 * Screen that lets the user place a text mark over a page image and save it. The page id arrives
 * in the launching intent; initViews binds the views, makes red the default colour and asks the
 * presenter, on a background thread, to load the page bitmap, which comes back through onLoaded or
 * onLoadFailed. Colour selector clicks restyle the hover EditText. The save click gathers the text
 * with its position, rotation, size, scale and paint, plus the image pan and zoom, into a
 * WatermarkInfo that is handed to the presenter on the same background thread. That thread is a
 * single HandlerThread created lazily and stopped in onDestroy.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.pageeditor.WatermarkPagePresenter;
import com.zalrorio.documentscanner.ui.common.ZoomableImageView;
import com.zalrorio.documentscanner.ui.common.viewhover.EditTextHover;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.WatermarkPageViewCallback;
import com.zalrorio.documentscanner.views.common.base.LoadingActivity;

import java.lang.reflect.Field;

public class TextMarkPageActivity extends LoadingActivity implements View.OnClickListener, WatermarkPageViewCallback {

    /**
     * Intent extra key for the page id; startActivityForResult writes it and initViews reads it.
     */
    private static final String PAGE_ID_KEY = "PAGE_ID_KEY";

    private ZoomableImageView mZoomableImageView;
    private EditText mEditTextHoverView;
    private EditTextHover mEditTextHoverWindow;

    public WatermarkPagePresenter mWatermarkPagePresenter;

    /**
     * Created lazily by getBackgroundHandler and cleared in onDestroy; load and save jobs all run
     * one after another on its single thread.
     */
    private Handler mBackgroundHandler;

    private ImageView mSaveView;
    private ImageView mCloseView;


    private ImageView mBlackColorSelector;
    private ImageView mBlueColorSelector;
    private ImageView mRedColorSelector;

    /**
     * Launches the editor for a page; once a save succeeds, the caller's onActivityResult gets
     * RESULT_OK with this requestCode (see onSaveDone).
     */
    public static void startActivityForResult(Activity activity, long pageId, int requestCode) {
        Intent intent = new Intent(activity, TextMarkPageActivity.class);
        intent.putExtra(PAGE_ID_KEY, pageId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_watermark_page;
    }

    @Override
    public void onPostCreate() {

    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mZoomableImageView = (ZoomableImageView) findViewById(R.id.iv_background);
        mEditTextHoverView = (EditText) findViewById(R.id.et_hover_view);

        mBlackColorSelector = (ImageView) findViewById(R.id.watermark_activity_iv_black_color_selector);
        mBlueColorSelector = (ImageView) findViewById(R.id.watermark_activity_iv_blue_color_selector);
        mRedColorSelector = (ImageView) findViewById(R.id.watermark_activity_iv_red_color_selector);

        mEditTextHoverWindow = (EditTextHover) findViewById(R.id.watermark_activity_edit_text_hover_window);
        mSaveView = (ImageView) findViewById(R.id.watermark_activity_iv_save);
        mCloseView = (ImageView) findViewById(R.id.watermark_activity_button_cancel);

        // The presenter must exist before the load job below is posted, because that job calls it.
        mWatermarkPagePresenter = new WatermarkPagePresenter(this, this);

        // chọn mặc định là màu đỏ
        onClick(mRedColorSelector);

        // Loading runs off the UI thread; if the intent has no page id extra, the presenter
        // receives -1.
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog();
                mWatermarkPagePresenter.load(getIntent().getLongExtra(PAGE_ID_KEY, -1));
                hideLoadingDialog();
            }
        });
    }

    /**
     * Creates the HandlerThread on the first call and reuses it afterwards, so posted jobs run in
     * order on one thread and never in parallel.
     */
    public Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread handlerThread = new HandlerThread("MainActivity background");
            handlerThread.start();
            mBackgroundHandler = new Handler(handlerThread.getLooper());
        }

        return mBackgroundHandler;
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        mZoomableImageView.setImageBitmap(bitmap);
    }

    @Override
    public void onLoadFailed() {
        Toast.makeText(getApplicationContext(), R.string.messgae_load_preivew_image_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSaveDone() {
        // RESULT_OK tells the launching activity that the page was changed, and then this screen
        // closes.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onSaveFailed() {
        Toast.makeText(getApplicationContext(), R.string.message_watermark_page_activity_save_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void bindEvents() {
        super.bindEvents();

        mBlackColorSelector.setOnClickListener(this);
        mBlueColorSelector.setOnClickListener(this);
        mRedColorSelector.setOnClickListener(this);

        mZoomableImageView.setOnClickListener(this);
        mSaveView.setOnClickListener(this);
        mCloseView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.watermark_activity_button_cancel: {
                onBackPressed();
                break;
            }
            case R.id.watermark_activity_iv_save: {

                // The pan offsets and scale are read now, on the UI thread, so the saved values
                // match what the user sees at the moment of the click.
                final float[] transXY = mZoomableImageView.getTransXY();

                final float[] scaleXY = mZoomableImageView.getScaleXY();

                final WatermarkPagePresenter.WatermarkInfo watermarkInfo = new WatermarkPagePresenter.WatermarkInfo();
                watermarkInfo.bitmap = mZoomableImageView.getBitmap();
                watermarkInfo.text = mEditTextHoverView.getText().toString();

                PointF textXY = mEditTextHoverWindow.getTextXY();
                watermarkInfo.textTransX = textXY.x;
                watermarkInfo.textTransY = textXY.y;

                // The image pan is stored negated: a view translated by (40, -25) gives
                // imageTransX -40 and imageTransY 25.
                watermarkInfo.imageTransX = - transXY[0];
                watermarkInfo.imageTransY = - transXY[1];

                watermarkInfo.textRotation = mEditTextHoverWindow.getEditTextRotation();
                watermarkInfo.textSize = mEditTextHoverWindow.getEditTextPaint().getTextSize();

                // The hover window reports one scale, so it is used for both axes and the text
                // keeps its aspect ratio.
                watermarkInfo.textScaleX = mEditTextHoverWindow.getEditTextScale();
                watermarkInfo.textScaleY = mEditTextHoverWindow.getEditTextScale();

                watermarkInfo.imageScaleX = scaleXY[0];
                watermarkInfo.imageScaleY = scaleXY[1];

                // The hover window's paint is passed along together with the text size already
                // read from it above.
                watermarkInfo.textPaint = mEditTextHoverWindow.getEditTextPaint();

                // The save runs on the background thread. On success onSaveDone ends the screen;
                // on failure a toast is shown and the editor stays open.
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog();
                        if (mWatermarkPagePresenter.save(watermarkInfo)) {
                            onSaveDone();
                        } else {
                            onSaveFailed();
                        }
                        hideLoadingDialog();
                    }
                });


                break;
            }
            // Each colour case marks only its own selector as selected, then gives the hover
            // EditText the matching background drawable and text colour.
            case R.id.watermark_activity_iv_black_color_selector: {
                mBlackColorSelector.setSelected(true);
                mBlueColorSelector.setSelected(false);
                mRedColorSelector.setSelected(false);

                int blackColor = getResources().getColor(R.color.colorSignatureBlack);

                mEditTextHoverView.setBackground(getResources().getDrawable(R.drawable.activity_watermark_bg_hover_edittext_black));
                mEditTextHoverView.setTextColor(blackColor);
                break;
            }
            case R.id.watermark_activity_iv_blue_color_selector: {
                mBlackColorSelector.setSelected(false);
                mBlueColorSelector.setSelected(true);
                mRedColorSelector.setSelected(false);

                int blueColor = getResources().getColor(R.color.colorSignatureBlue);

                mEditTextHoverView.setBackground(getResources().getDrawable(R.drawable.activity_watermark_bg_hover_edittext_blue));
                mEditTextHoverView.setTextColor(getResources().getColor(R.color.colorSignatureBlue));
                break;
            }
            case R.id.watermark_activity_iv_red_color_selector: {
                mBlackColorSelector.setSelected(false);
                mBlueColorSelector.setSelected(false);
                mRedColorSelector.setSelected(true);

                int redColor = getResources().getColor(R.color.colorSignatureRed);

                mEditTextHoverView.setBackground(getResources().getDrawable(R.drawable.activity_watermark_bg_hover_edittext_red));
                mEditTextHoverView.setTextColor(getResources().getColor(R.color.colorSignatureRed));
                break;
            }
            // Taps on the page image are forwarded to the hover window as a click on that window.
            case R.id.iv_background: {
                /**
                 * khi ngươi dung phét click lên ImageView (background) nó sẽ đẩy ra ham Click của EditTextHoverWindow
                 */
                mEditTextHoverWindow.performClick();
                break;
            }
            default: {

            }
        }
    }

    /**
     * Recolours the EditText cursor through private TextView fields. It first sets
     * mCursorDrawableRes to drawableId. If that throws, it reads that field instead, tints the
     * named drawable with color using SRC_IN, and stores it twice as the editor's mCursorDrawable
     * array. Exceptions from both attempts are swallowed.
     */
    public void setCursorColor(EditText view, @ColorInt int color, int drawableId) {
        try {
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            field.set(view, drawableId);
        } catch (Exception ignored) {
            try {
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                int drawableResId = field.getInt(view);

                field = TextView.class.getDeclaredField("mEditor");
                field.setAccessible(true);
                Object editor = field.get(view);

                Drawable drawable = ContextCompat.getDrawable(view.getContext(), drawableResId);
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                Drawable[] drawables = {drawable, drawable};

                field = editor.getClass().getDeclaredField("mCursorDrawable");
                field.setAccessible(true);
                field.set(editor, drawables);
            } catch (Exception ignored2) { }
        }
    }

    /**
     * A BitmapDrawable returns its own bitmap. Any other drawable is drawn into a new ARGB_8888
     * bitmap of its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }
        final int width = drawable.getIntrinsicWidth();
        final int height = drawable.getIntrinsicHeight();

        // Drawables without an intrinsic size report -1, so any side of 0 or less becomes 1; for
        // example, a -1 by -1 drawable yields a 1x1 bitmap, because createBitmap rejects zero or
        // negative sizes.
        final Bitmap bitmap = Bitmap.createBitmap(width <= 0 ? 1 : width, height <= 0 ? 1 : height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds cover the whole canvas, so the drawable fills the bitmap and does not draw at
        // whatever bounds it had before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBackgroundHandler != null) {

            // quitSafely, available from API 18, lets messages that are already due finish before
            // the looper stops; older versions fall back to quit, which drops pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundHandler.getLooper().quitSafely();
            }
            else {
                mBackgroundHandler.getLooper().quit();
            }
            // With the field cleared, a later getBackgroundHandler call starts a fresh thread and
            // does not post to the stopped looper.
            mBackgroundHandler = null;
        }
    }
}
