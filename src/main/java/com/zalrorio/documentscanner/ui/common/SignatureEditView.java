/*
 * Displays a photo scaled to fit the view and overlays a signature bitmap inside a dashed,
 * draggable rectangle whose aspect ratio follows the signature. Layout runs once the view has a
 * size and an image. It fits the photo into the view minus an anchor-radius margin, then fits the
 * signature rectangle inside the photo. Touches either drag the rectangle or resize it from its
 * top-left or bottom-right anchor. crop() maps the rectangle back into photo pixel coordinates.
 */
package com.zalrorio.documentscanner.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class SignatureEditView extends View {
	private static final String TAG = "CropView";

	/**
	 * The photo being signed; its pixel size is what crop() scales the on-screen rectangle into.
	 */
	private Bitmap bitmap;
	private Bitmap signatureBitmap;
	private Rect imageRect; // ảnh
	/**
	 * Position and size of the signature on screen, in view pixels, kept inside imageRect by move
	 * and resize.
	 */
	private Rect cropRect; // vùng crop


	private int cropWidth;
	private int cropHeight;

	private Paint cropRectPaint;
	private Paint uncropAreaPaint;
	private Paint blankPaint;
	private Paint cropRectClearPaint;

	private Paint cropAnchorPaint;
	private Paint cropAnchorPaint2;
	private float density;

	/**
	 * Sizes in dp, converted to pixels with the density read in init().
	 */
	private final int cropAnchorSizeDp = 8;
	private final int cropBoundWidthDp = 1;
	private int cropAnchorRadius;
	private int cropAnchorRadius2;
	private float outputAspect;

	private boolean imageReady = false;

	private boolean showCropArea = true;


	/**
	 * Hit areas for the top-left (index 0) and bottom-right (index 1) anchors, refreshed on every
	 * draw, so touches are tested against where the anchors were last painted.
	 */
	private Rect[] anchorRects;
	/**
	 * Index into anchorRects of the anchor being dragged, or -1 when none is held.
	 */
	private int touchAnchor = -1;

	private boolean resizing;
	private boolean moving;
	private float lastX;
	private float lastY;

	private int viewDislayWidth;
	private int viewDisplayHeight;

	private int viewBoundTop;
	private int viewBoundLeft;


	private boolean viewReady = false;

	public SignatureEditView(Context context) {
		super(context);
		init();
	}

	public SignatureEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

	public SignatureEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

	/**
	 * Zero sizes are ignored so layout never divides by a zero view height; the real size arrives
	 * in a later call.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w == 0 || h == 0) {
			return;
		}
		viewReady = true;
		viewDisplayHeight = h;
		viewDislayWidth = w;
		initDimensions();
	}


	private void init() {
		anchorRects = new Rect [2];
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		density = metrics.density;

		imageRect = new Rect();
		cropRect = new Rect();

		cropRectPaint = new Paint();
		cropRectPaint.setColor(Color.parseColor("#BDBDBD"));
		cropRectPaint.setStyle(Paint.Style.STROKE);

		cropRectPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		cropRectPaint.setStrokeWidth(cropBoundWidthDp * density);
		PathEffect effect = new DashPathEffect(new float[]{20, 20}, 0);
		cropRectPaint.setPathEffect(effect);

		uncropAreaPaint = new Paint();
		uncropAreaPaint.setColor(Color.BLACK);
		uncropAreaPaint.setAlpha(150);
		uncropAreaPaint.setStyle(Paint.Style.FILL);

		blankPaint = new Paint();
		blankPaint.setColor(Color.WHITE);

		cropRectClearPaint = new Paint();
		cropRectClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		cropAnchorPaint = new Paint();
		cropAnchorPaint.setColor(Color.parseColor("#2F80ED"));

		cropAnchorPaint2 = new Paint();
		cropAnchorPaint2.setColor(Color.WHITE);

		// The outer radius is one dp larger, so the white circle shows as a ring around the blue
		// anchor.
		cropAnchorRadius = (int) (cropAnchorSizeDp * density);
		cropAnchorRadius2 = (int) ((cropAnchorSizeDp + 1) * density);

		for (int i = 0; i < anchorRects.length; i++) {
			anchorRects[i] = new Rect();
		}
	}


	/**
	 * Shrinks the usable area by one anchor radius on each side and shifts the origin to match, so
	 * anchors sitting on the photo's edge are drawn fully inside the view.
	 */
	private void initDimensions() {
		viewDislayWidth -= cropAnchorRadius * 2;
		viewDisplayHeight -= cropAnchorRadius * 2;
		viewBoundLeft = cropAnchorRadius;
		viewBoundTop = cropAnchorRadius;

		if (imageReady) initDrawArea();
	}

	/**
	 * The crop rectangle gets the signature's aspect only if setSignatureBitmap ran before this,
	 * since outputAspect is read here and nothing recomputes it later.
	 */
	private void initDrawArea() {
		float imageAspect = bitmap.getWidth() * 1.0f / bitmap.getHeight();
		int drawHeight = 0;
		int drawWidth = 0;
		// Letterboxes the photo, e.g. a 2000x1000 photo in a 1000x600 area has aspect 2.0 > 1.67,
		// so it is drawn 1000x500 and shifted down by (600-500)/2 = 50.
		if(imageAspect > viewDislayWidth * 1.0f / viewDisplayHeight) {
			drawWidth = viewDislayWidth;
			drawHeight = (int) (viewDislayWidth / imageAspect);
			imageRect.set(0, 0, drawWidth, drawHeight);
			imageRect.offset(viewBoundLeft, viewBoundTop + (viewDisplayHeight - drawHeight) / 2);
		} else {
			drawHeight = viewDisplayHeight;
			drawWidth = (int) (viewDisplayHeight * imageAspect);
			imageRect.set(0, 0, drawWidth, drawHeight);
			imageRect.offset(viewBoundLeft + (viewDislayWidth - drawWidth)/ 2, viewBoundTop);
		}
		// fit the signature's aspect ratio inside the image area

		if(imageAspect > outputAspect) {
			cropHeight = drawHeight;
			cropWidth = (int) (drawWidth * (outputAspect/imageAspect));
			cropRect.set(0, 0, cropWidth, drawHeight);
			cropRect.offset(imageRect.left + (drawWidth - cropWidth) / 2, imageRect.top);
		} else {
			cropWidth = drawWidth;
			cropHeight = (int) (drawHeight * (imageAspect/outputAspect));
			cropRect.set(0, 0, drawWidth, cropHeight);
			cropRect.offset(imageRect.left , imageRect.top + (drawHeight - cropHeight) / 2);
		}
		invalidate();
	}

	/**
	 * Converts view coordinates to bitmap pixels by proportion, e.g. a rectangle 100 px from the
	 * left of a 1000 px wide imageRect over a 2000 px bitmap starts at x = 200; width and height
	 * scale the same way.
	 */
	public Rect crop() {
		float scalex = 1.0f * cropRect.width() / imageRect.width();
		float scaley = 1.0f * cropRect.height() / imageRect.height();
		int left = (int) ((1.0f * cropRect.left - imageRect.left) / imageRect.width() * bitmap.getWidth());
		int top = (int) ((1.0f * cropRect.top - imageRect.top) / imageRect.height() * bitmap.getHeight());

		int right = (int) (scalex * bitmap.getWidth()) + left;
		int bottom = (int) (scaley * bitmap.getHeight()) + top;

		Rect rect = new Rect(left, top, right, bottom);
		return rect;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Ignores touches until both size and image exist, since the rectangles are still unset
		// before then.
		if (!viewReady || !imageReady) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	lastX = event.getX();
            	lastY = event.getY();
                resizing = isResizing((int) lastX, (int) lastY);
            	if (!resizing) {
            		moving = isMoving((int) lastX, (int) lastY);
				}
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            	resizing = false;
            	moving = false;
            	touchAnchor = -1;
            	return false;
            case MotionEvent.ACTION_MOVE:
            	// A drag that began outside the rectangle starts moving it once the finger slides
            	// inside; after a failed resize touchAnchor is still set, so this does not kick in
            	// for the rest of that gesture.
            	if (!moving && !resizing && touchAnchor == -1) {
            		if(cropRect.contains((int) event.getX(), (int) event.getY())) {
            			moving = true;
            		}
            	}
                if (moving) {
                	move(event);
                }
                if(resizing) {
                	resize(event);
                }
            	lastX = event.getX();
            	lastY = event.getY();
                return true;
        }
        return false;
	}

	/**
	 * Each axis is checked on its own: a step that would push the rectangle past the photo's edge
	 * is dropped on that axis, while the other axis still moves.
	 */
	private void move(MotionEvent event) {
		int dx = (int)(event.getX() - lastX);
		int dy = (int)(event.getY() - lastY);
    	int newLeft = cropRect.left + dx;
    	int newRight = cropRect.right + dx;
    	int newTop = cropRect.top + dy;
    	int newBottom = cropRect.bottom + dy;

    	if(newLeft < imageRect.left || newRight > imageRect.right) {
    		newLeft = cropRect.left;
    		newRight = cropRect.right;
    	}
    	if(newTop < imageRect.top || newBottom > imageRect.bottom) {
    		newTop = cropRect.top;
    		newBottom = cropRect.bottom;
    	}
    	cropRect.set(newLeft, newTop, newRight, newBottom);
    	invalidate();
	}

	private void resize(MotionEvent event) {
		int dx = (int)(event.getX() - lastX);
		int dy = (int)(event.getY() - lastY);
		// Whichever finger delta is larger drives the resize and the other edge is derived from it
		// to keep the aspect, e.g. dy = 10 with aspect 4 moves the left edge by 40; otherwise dx =
		// 20 moves the top edge by 5.
		boolean isMoveX = Math.abs(dy) >= Math.abs(dx);

        switch (touchAnchor) {
		case 0:
			resizeTopLeft(dx, dy, isMoveX);
			break;

		case 1:
			resizeBottomRight(dx, dy, isMoveX);
			break;
		}
        invalidate();
	}

    private void resizeTopLeft(int dx, int dy, boolean isMoveX) {
        int newTop = cropRect.top;
        int newLeft = cropRect.left;
        if(isMoveX) {
        	newTop += dy;
        } else {
            newTop += (int) (dx / outputAspect);
        }
        if(isMoveX) {
        	newLeft += (int) (dy * outputAspect);
        } else {
        	newLeft += dx;
        }

        // The whole step is rejected if it leaves the photo or shrinks the rectangle below two
        // anchor radii; resizing is then cleared, so the rest of this gesture no longer resizes.
        if(newLeft < imageRect.left || newTop < imageRect.top
        		|| newLeft > cropRect.right - cropAnchorRadius * 2
                || newTop > cropRect.bottom - cropAnchorRadius * 2) {
            resizing = false;
            return;
        } else {
            cropRect.set(newLeft, newTop, cropRect.right, cropRect.bottom);
        }
    }

    private void resizeBottomRight(int dx, int dy, boolean isMoveX) {
        int newBottom = cropRect.bottom;
        int newRight = cropRect.right;
        if(isMoveX) {
        	newBottom += dy;
        } else {
            newBottom += (int) (dx / outputAspect);
        }
        if(isMoveX) {
        	newRight += (int) (dy * outputAspect);
        } else {
        	newRight += dx;
        }
        if(newRight > imageRect.right || newBottom > imageRect.bottom
                || newRight < (cropRect.left + cropAnchorRadius * 2)
                || newBottom < (cropRect.top + cropAnchorRadius * 2)) {
            resizing = false;
            return;
        } else {
            cropRect.set(cropRect.left, cropRect.top, newRight, newBottom);
        }
    }

	/**
	 * Anchors are checked in index order, so where they overlap on a tiny rectangle the top-left
	 * one wins.
	 */
	private boolean isResizing(int x, int y) {
		for (int i = 0; i < anchorRects.length; i++) {
			if (anchorRects[i].contains(x, y))  {
				touchAnchor = i;
				return true;
			}
		}
		return false;
	}

	private boolean isMoving(int x, int y) {
		return cropRect.contains(x, y);
	}

	@Override
    public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.BLACK);
        if (!viewReady || ! imageReady) return;
        drawImage(canvas);
        drawSignatureImage(canvas);
        drawCropRect(canvas);
        drawCropAnchor(canvas);
    }

	private void drawImage(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, imageRect, null);
		} else {
			canvas.drawRect(imageRect, blankPaint);
		}
	}

	private void drawSignatureImage(Canvas canvas) {
		if (signatureBitmap != null) {
			canvas.drawBitmap(signatureBitmap, null, cropRect, null);
		} else {
			canvas.drawRect(cropRect, blankPaint);
		}
	}

	private void drawCropRect(Canvas canvas) {
	    canvas.drawRect(cropRect, cropRectPaint);
    }

	/**
	 * Anchor hit areas are squares two radii wide, centred on the rectangle's top-left and
	 * bottom-right corners.
	 */
	private void drawCropAnchor(Canvas canvas) {

		anchorRects[0].set(cropRect.left - cropAnchorRadius, cropRect.top - cropAnchorRadius,
				cropRect.left + cropAnchorRadius, cropRect.top + cropAnchorRadius);
		anchorRects[1].set(cropRect.right - cropAnchorRadius, cropRect.bottom - cropAnchorRadius,
        		cropRect.right + cropAnchorRadius, cropRect.bottom + cropAnchorRadius);
    	for (Rect r : anchorRects) {
    		canvas.drawCircle(r.left + cropAnchorRadius, r.top + cropAnchorRadius,
    				cropAnchorRadius2, cropAnchorPaint2);
    		canvas.drawCircle(r.left + cropAnchorRadius, r.top + cropAnchorRadius, cropAnchorRadius, cropAnchorPaint);
    	}
    }

	/**
	 * Darkens everything outside cropRect by clipping the rectangle out before painting the
	 * translucent black over the canvas.
	 */
	private void drawUncropArea(Canvas canvas) {
		canvas.save();
		canvas.clipRect(cropRect, Region.Op.DIFFERENCE);
		canvas.drawPaint(uncropAreaPaint);
		canvas.restore();
	}


	/**
	 * Null photos are ignored; layout only runs now if the view already has a size, otherwise
	 * onSizeChanged does it later.
	 */
	public void setImageBitmap(Bitmap photo) {
		if (photo != null) {
			bitmap = photo;
			showCropArea = true;
			if (viewReady) {
				initDrawArea();
			}
			imageReady = true;
			// A bitmap with no pixels leaves imageReady false, which blocks drawing and touch
			// handling.
			if (bitmap.getHeight() <= 0 || bitmap.getWidth() <= 0) {
				imageReady = false;
			}
			invalidate();
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Bitmap getSignatureBitmap() {
		return signatureBitmap;
	}


	/**
	 * signatureBitmap must be non-null here, since its width and height are read to set the aspect
	 * used when the rectangle is laid out.
	 */
	public void setSignatureBitmap(Bitmap signatureBitmap) {
		this.signatureBitmap = signatureBitmap;
		outputAspect = signatureBitmap.getWidth() * 1.0f/signatureBitmap.getHeight();
		invalidate();
	}
}
