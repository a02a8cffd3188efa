/*
 * An interactive view that shows a bitmap fitted inside the view and lays a four-corner crop
 * outline over it, which the user drags by its corners or by its edge midpoints. Both
 * onSizeChanged and setImageBitmap lead to loadBitmap, which only goes on once the view has a
 * size; initDrawArea then fits the image, puts the corners at the image corners and applies any
 * stored crop points. Touch moves change anchorRects in view pixels, and on release
 * validateAnchors puts them back in order and rechecks the shape with PageDetector. getCropPoints
 * and crop map the corner centres back to bitmap pixels.
 */
package com.zalrorio.documentscanner.ui.common.cropview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zalrorio.documentscanner.utils.Utils;
import com.garterix.lib.page.detection.PageDetector;

public class CropView extends View {
	private static final String TAG = "CropView";

	/**
	 * Fraction of the bitmap's width and height used as the half-size of the magnifier's source
	 * region; for a 4000px wide bitmap that is 400px each side of the point, plus
	 * cropAnchorRadius.
	 */
	private static final float MAGNIFIER_RADIUS=0.1f;

	private int cropWidth, cropHeight;

	private Bitmap bitmap;
	private Bitmap magnifierPreview;

	/**
	 * The display sizes are the full view size minus a margin of cropAnchorRadius on each side
	 * (set in initDimensions), while viewWidth and viewHeight keep the full size for centring.
	 */
	private int viewDisplayHeight;
	private int viewDislayWidth;
	private int viewBoundLeft;
	private int viewBoundTop;
	private int viewHeight;
	private int viewWidth;
	/**
	 * Diameter of the magnifier circle, a third of the shorter display side.
	 */
	private int magnifierSize;
	private float outputAspect;
	/**
	 * Previous touch position; every move is applied as the change since the last event.
	 */
	private float lastX;
	private float lastY;
	private float density;

	// magnifier outline and center cross sizes
	private int magnifierBoundWidth;
	private int magnifierCenterPointSize;

	private Rect imageRect;
	/**
	 * Square hit boxes centred on the four corners, each 2 * cropAnchorRadius wide; after
	 * validateAnchors index 0 is top-left, 1 top-right, 2 bottom-right and 3 bottom-left.
	 */
	private Rect[] anchorRects;
	/**
	 * Edge i is the midpoint box between anchors i and (i + 1) mod 4, rebuilt by
	 * validateEdgeAnchors after every change.
	 */
	private Rect[] edgeAnchorRects;
	/**
	 * magnifierRect is the view-space square where the zoom is drawn; magnifierPoint is the source
	 * region in bitmap pixels.
	 */
	private Rect magnifierRect;
	private Rect magnifierPoint;
	private RectF bound = new RectF();
	private RectF cropRect;

	private Path cropPath;
	private Path magnifierPath;

	private Paint cropRectPaint;
	private Paint cropRectPaint2;
	private Paint cropRectClearPaint;
	private Paint uncropAreaPaint;
	private Paint magnifierPaint;
	private Paint cropAnchorPaint;
	private Paint cropAnchorPaint2;

	/**
	 * Anchor radius in dp; at density 2 this gives a 32px radius, a 64px touch box and a drawn
	 * circle of radius 16px.
	 */
	private final int cropAnchorSizeDp = 16;
	private final int cropBoundWidthDp = 1;
	private int cropAnchorRadius;
	private int cropAnchorRadius2;

	private boolean resizing;
	private boolean edgeResizing;
	private boolean moving;
	private CropPoint[] cropPoints = null;
	private CropViewMode cropViewMode = CropViewMode.CROP;
	private boolean imageReady = false;

	/**
	 * Set only by validateAnchors from PageDetector; it turns the outline and handles red when
	 * drawn.
	 */
	private boolean invalidShape = false;

	/**
	 * -1 means no corner or edge is held; set by the hit tests on ACTION_DOWN and cleared on
	 * release.
	 */
	private int touchAnchor = -1;
	private int touchEdge = -1;
	private double validPortion = 0.5;
	private boolean viewReady = false;

	private CropPointListener mCropPointListener;

	public CropView(Context context) {
		super(context);
		init();
	}

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Sizes of zero are ignored. The display sizes are reset to the full size before
		// initDimensions subtracts the margin, so repeated size changes don't shrink them further
		// each time.
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != 0 && h != 0) {
			this.viewReady = true;
			this.viewDisplayHeight = h;
			this.viewHeight = h;
			this.viewDislayWidth = w;
			this.viewWidth = w;

			this.initDimensions();
			if (this.bitmap != null) {
				this.loadBitmap();
			}

		}
	}

	/**
	 * Creates paints, rects and paths once, so drawing and touch handling allocate little.
	 */
	private void init() {
		this.anchorRects = new Rect[4];
		this.edgeAnchorRects = new Rect[4];
		this.density = Resources.getSystem().getDisplayMetrics().density;
		this.imageRect = new Rect();
		this.cropRect = new RectF();
		this.magnifierRect = new Rect();
		this.magnifierPoint = new Rect();

		this.cropPath = new Path();
		this.magnifierPath = new Path();

		this.cropRectPaint = new Paint();
		this.cropRectPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		this.cropRectPaint.setColor(Color.WHITE);
		this.cropRectPaint.setStyle(Paint.Style.STROKE);
		this.cropRectPaint.setStrokeWidth(this.cropBoundWidthDp * this.density);

		this.cropRectPaint2 = new Paint();
		this.cropRectPaint2.setFlags(Paint.ANTI_ALIAS_FLAG);
		this.cropRectPaint2.setColor(Color.RED);
		this.cropRectPaint2.setStyle(Paint.Style.STROKE);
		// The red or green stroke is 1dp wider than the white one and is drawn first in
		// drawCropArea, so the white line shows a coloured border.
		this.cropRectPaint2.setStrokeWidth((this.cropBoundWidthDp + 1) * this.density);

		this.uncropAreaPaint = new Paint();
		this.uncropAreaPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		this.uncropAreaPaint.setColor(Color.BLACK);
		this.uncropAreaPaint.setAlpha(150);
		this.uncropAreaPaint.setStyle(Paint.Style.FILL);

		this.magnifierPaint = new Paint();
		this.magnifierPaint.setColor(Color.GREEN);
		this.magnifierPaint.setStyle(Paint.Style.STROKE);

		this.cropRectClearPaint = new Paint();
		this.cropRectClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		this.cropAnchorPaint = new Paint();
		this.cropAnchorPaint.setColor(Color.WHITE);
		this.cropAnchorPaint2 = new Paint();
		this.cropAnchorPaint2.setColor(Color.RED);
		this.cropAnchorRadius = (int) (this.cropAnchorSizeDp * this.density);
		// The outer handle circle is 2dp larger; both are drawn at half these values, so the
		// coloured ring is 1dp wide.
		this.cropAnchorRadius2 = this.cropAnchorRadius + (int) (2 * this.density);

		for (int i = 0; i < this.anchorRects.length; i++) {
			this.anchorRects[i] = new Rect();
		}

		for (int i = 0; i < this.edgeAnchorRects.length; i++) {
			this.edgeAnchorRects[i] = new Rect();
		}

	}

	/**
	 * Reserves a margin of one anchor radius on every side, so handles sitting on the image edge
	 * stay fully on screen and can be touched. Example: a 1080x1920 view with a 32px radius gives
	 * a 1016x1856 display area and magnifierSize 338.
	 */
	private void initDimensions() {
		this.viewBoundLeft = this.cropAnchorRadius;
		this.viewBoundTop = this.cropAnchorRadius;
		this.viewDislayWidth -= 2 * this.cropAnchorRadius;
		this.viewDisplayHeight -= 2 * this.cropAnchorRadius;
		float deviceWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		float deviceHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
		this.outputAspect = deviceWidth / deviceHeight;
		// Keeps the ratio at 1 or below; a 1920x1080 screen gives 1080/1920 = 0.5625.
		if (this.outputAspect > 1.0f) {
			this.outputAspect = 1.0f / this.outputAspect;
		}
		if (this.viewDislayWidth > this.viewDisplayHeight) {
			this.magnifierSize = this.viewDisplayHeight / 3;
		} else {
			this.magnifierSize = this.viewDislayWidth / 3;
		}

		this.magnifierBoundWidth = (int) (1 * getResources().getDisplayMetrics().density);
		this.magnifierCenterPointSize = (int) (8 * getResources().getDisplayMetrics().density);
		this.magnifierPaint.setStrokeWidth(this.magnifierBoundWidth);
	}

	/**
	 * Fits the bitmap into the display area and keeps its aspect ratio. Example: a 4000x3000
	 * bitmap (aspect 1.333) in 1016x1856 is wider than the area, so height = 1016 / 1.333 = 762,
	 * and the rect is moved to left 32, top (1920 - 762) / 2 = 579.
	 */
	private void initDrawArea() {
		float imageAspect = 1.0f * this.bitmap.getWidth() / this.bitmap.getHeight();
		if (imageAspect > 1.0f * this.viewDislayWidth / this.viewDisplayHeight) {
			int height = (int) (this.viewDislayWidth / imageAspect);
			this.imageRect.set(0, 0, this.viewDislayWidth, height);
			this.imageRect.offset(this.viewBoundLeft, (this.viewHeight - height) / 2);
		} else {
			int width = (int) (this.viewDisplayHeight * imageAspect);
			this.imageRect.set(0, 0, width, this.viewDisplayHeight);
			this.imageRect.offset((this.viewWidth - width) / 2, this.viewBoundTop);
		}

		// The default corners are the image corners, clockwise from top-left; stored crop points
		// then replace them.
		this.anchorRects[0].set(this.imageRect.left - this.cropAnchorRadius, this.imageRect.top - this.cropAnchorRadius, this.imageRect.left + this.cropAnchorRadius, this.imageRect.top + this.cropAnchorRadius);
		this.anchorRects[1].set(this.imageRect.right - this.cropAnchorRadius, this.imageRect.top - this.cropAnchorRadius, this.imageRect.right + this.cropAnchorRadius, this.imageRect.top + this.cropAnchorRadius);
		this.anchorRects[2].set(this.imageRect.right - this.cropAnchorRadius, this.imageRect.bottom - this.cropAnchorRadius, this.imageRect.right + this.cropAnchorRadius, this.imageRect.bottom + this.cropAnchorRadius);
		this.anchorRects[3].set(this.imageRect.left - this.cropAnchorRadius, this.imageRect.bottom - this.cropAnchorRadius, this.imageRect.left + this.cropAnchorRadius, this.imageRect.bottom + this.cropAnchorRadius);
		this.validateEdgeAnchors();
		if (this.cropPoints != null) {
			this.loadCropPoints();
		}
		this.invalidate();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Outside CROP mode touches are still consumed, so nothing under the view receives them.
		if (this.cropViewMode != CropViewMode.CROP) {
			return true;
		}
		if (this.viewReady && this.imageReady) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					this.touchAnchor = -1;
					this.touchEdge = -1;
					this.lastX = event.getX();
					this.lastY = event.getY();

					// pos in the corner
					this.resizing = this.isResizing((int) this.lastX, (int) this.lastY);
					this.edgeResizing = this.isEdgeResizing((int) this.lastX, (int) this.lastY);
					return true;
				}

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {
					// validateAnchors runs before touchAnchor is cleared, because it reads
					// touchAnchor to decide which pair of corners to swap.
					this.validateAnchors();
					this.resizing = false;
					this.edgeResizing = false;
					this.moving = false;
					this.touchAnchor = -1;
					this.touchEdge = -1;
					return false;
				}

				case MotionEvent.ACTION_MOVE: {
					if (this.resizing && this.touchAnchor > -1) {
						this.moveAnchor(event, this.anchorRects[this.touchAnchor], false);
					}
					if (this.edgeResizing && this.touchEdge > -1) {
						this.moveEdge(event, this.edgeAnchorRects[this.touchEdge]);
					}
					// The last position is updated even when moveAnchor refused the move, so a
					// refused step is dropped rather than stored up.
					this.lastX = event.getX();
					this.lastY = event.getY();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sorts the corners by x, then splits the two left ones and the two right ones by y. Example:
	 * centres (100,100), (300,120), (310,400) and (90,380) give 0 = (100,100), 1 = (300,120), 2 =
	 * (310,400) and 3 = (90,380).
	 */
	private void validateAnchors() {
		// sort anchorRects based on x
		int n = this.anchorRects.length;
		for (int i = 0; i < n - 1; i++) {
			for (int j = 0; j < n - i - 1; j++) {
				if (this.anchorRects[j].centerX() > this.anchorRects[j + 1].centerX()) {
					// swap
					Rect temp2 = this.anchorRects[j];
					this.anchorRects[j] = this.anchorRects[j + 1];
					this.anchorRects[j + 1] = temp2;
				}
			}
		}

		// re sort based on y
		Rect[] temp = this.anchorRects.clone();
		this.anchorRects = new Rect[4];
		if (temp[0].centerY() < temp[1].centerY()) {
			this.anchorRects[0] = temp[0];
			this.anchorRects[3] = temp[1];
		} else {
			this.anchorRects[0] = temp[1];
			this.anchorRects[3] = temp[0];
		}
		if (temp[2].centerY() < temp[3].centerY()) {
			this.anchorRects[1] = temp[2];
			this.anchorRects[2] = temp[3];
		} else {
			this.anchorRects[1] = temp[3];
			this.anchorRects[2] = temp[2];
		}

		// Intersects the line through corners 0 and 1 with the line through corners 2 and 3.
		// cropPath still holds the outline from the last draw, so if that point lies inside its
		// bounds the edges crossed, and the pair on the dragged side is swapped.
		float[] cord = this.getIntersectCord(true);
		this.cropPath.computeBounds(this.bound, true);

		if (this.bound.contains(cord[0], cord[1])) {
			if (this.touchAnchor == 3 || this.touchAnchor == 0) {
				Rect swap = this.anchorRects[3];
				this.anchorRects[3] = this.anchorRects[0];
				this.anchorRects[0] = swap;
			} else if (this.touchAnchor == 1 || this.touchAnchor == 2) {
				Rect swap = this.anchorRects[1];
				this.anchorRects[1] = this.anchorRects[2];
				this.anchorRects[2] = swap;
			}
		}
		// Checks the quad in bitmap pixels; getCropPoints also stores the result in cropPoints.
		this.invalidShape = this.checkInvalidShape();

		this.validateEdgeAnchors();
		this.invalidate();
	}

	/**
	 * Moves one corner by the change since the last event. The move is refused whole, with no
	 * clamping, if the new centre would leave imageRect.
	 */
	private void moveAnchor(MotionEvent event, Rect anchor, boolean parentMoved) {
		int byX = (int) (event.getX() - this.lastX);
		int byY = (int) (event.getY() - this.lastY);
		int left = anchor.left + byX;
		int right = anchor.right + byX;
		int top = anchor.top + byY;
		int bottom = anchor.bottom + byY;
		if (anchor.centerX() + byX < this.imageRect.left || anchor.centerX() + byX > this.imageRect.right || anchor.centerY() + byY < this.imageRect.top || anchor.centerY() + byY > this.imageRect.bottom) {

		} else {
			anchor.set(left, top, right, bottom);
			// Maps the centre to bitmap x; for example centre 540 with imageRect left 32, width
			// 1016 and a 4000px bitmap gives (508 / 1016) * 4000 = 2000.
			int x = (int) (((anchor.centerX()*1.00f - this.imageRect.left) / this.imageRect.width()) * this.bitmap.getWidth());
			int y = (int) (((anchor.centerY()*1.00f - this.imageRect.top) / this.imageRect.width()) * this.bitmap.getWidth());
			int pointWidth = (int)(bitmap.getWidth() * MAGNIFIER_RADIUS);
			int pointHeight = (int)(bitmap.getHeight() * MAGNIFIER_RADIUS);
			this.magnifierPoint.set(x - pointWidth - this.cropAnchorRadius, y - pointHeight - this.cropAnchorRadius, x + pointWidth + this.cropAnchorRadius, y + pointHeight  + this.cropAnchorRadius);
			// The magnifier goes in the top corner opposite the finger: a corner in the right half
			// shows it at top-left.
			if (anchor.centerX()>this.viewWidth /2){
				this.magnifierRect.set(0,0,this.magnifierSize,this.magnifierSize);
			}else {
				this.magnifierRect.set(this.viewWidth - this.magnifierSize, 0, this.viewWidth, this.magnifierSize);
			}

			this.validateEdgeAnchors();
			this.invalidate();
			// Called after each accepted move, so an edge drag can call it twice per event.
			if (mCropPointListener != null){
				mCropPointListener.onCropPointMoved();
			}

		}

	}

	private void moveEdge(MotionEvent event, Rect edgeAnchorRect) {
		// An edge moves its two corners by the same change, but each is checked on its own, so one
		// can stop at the image border while the other keeps moving.
		if (this.touchEdge == 0) {
			this.moveAnchor(event, this.anchorRects[0], true);
			this.moveAnchor(event, this.anchorRects[1], true);
		} else if (this.touchEdge == 1) {
			this.moveAnchor(event, this.anchorRects[1], true);
			this.moveAnchor(event, this.anchorRects[2], true);
		} else if (this.touchEdge == 2) {
			this.moveAnchor(event, this.anchorRects[2], true);
			this.moveAnchor(event, this.anchorRects[3], true);
		} else if (this.touchEdge == 3) {
			this.moveAnchor(event, this.anchorRects[3], true);
			this.moveAnchor(event, this.anchorRects[0], true);
		}
		this.validateEdgeAnchors();
		this.invalidate();
	}

	private void validateEdgeAnchors() {
		// Midpoints come from averaging the box coordinates with integer division, which can lose
		// up to one pixel.
		this.edgeAnchorRects[0].set((this.anchorRects[0].left + this.anchorRects[1].left) / 2, (this.anchorRects[0].top + this.anchorRects[1].top) / 2, (this.anchorRects[0].right + this.anchorRects[1].right) / 2, (this.anchorRects[0].bottom + this.anchorRects[1].bottom) / 2);
		this.edgeAnchorRects[1].set((this.anchorRects[1].left + this.anchorRects[2].left) / 2, (this.anchorRects[1].top + this.anchorRects[2].top) / 2, (this.anchorRects[1].right + this.anchorRects[2].right) / 2, (this.anchorRects[1].bottom + this.anchorRects[2].bottom) / 2);
		this.edgeAnchorRects[2].set((this.anchorRects[2].left + this.anchorRects[3].left) / 2, (this.anchorRects[2].top + this.anchorRects[3].top) / 2, (this.anchorRects[2].right + this.anchorRects[3].right) / 2, (this.anchorRects[2].bottom + this.anchorRects[3].bottom) / 2);
		this.edgeAnchorRects[3].set((this.anchorRects[3].left + this.anchorRects[0].left) / 2, (this.anchorRects[3].top + this.anchorRects[0].top) / 2, (this.anchorRects[3].right + this.anchorRects[0].right) / 2, (this.anchorRects[3].bottom + this.anchorRects[0].bottom) / 2);
	}

	private boolean isResizing(int posX, int posY) {
		// The lowest index wins when several boxes contain the touch.
		for (int i = 0; i < this.anchorRects.length; i++) {
			if (this.anchorRects[i].contains(posX, posY)) {
				this.touchAnchor = i;
				return true;
			}
		}
		return false;
	}

	private boolean isEdgeResizing(int posX, int posY) {
		for (int i = 0; i < this.edgeAnchorRects.length; i++) {
			if (this.edgeAnchorRects[i].contains(posX, posY)) {
				this.touchEdge = i;
				return true;
			}
		}
		return false;
	}

	private boolean isNotComingOutOfBound(MotionEvent event) {
		int byX = (int) (event.getX() - this.lastX);
		int byY = (int) (event.getY() - this.lastY);
		return this.anchorRects[0].centerX() + byX > this.imageRect.left && this.anchorRects[0].centerY() + byY > this.imageRect.top && this.anchorRects[1].centerX() + byX < this.imageRect.right && this.anchorRects[1].centerY() + byX > this.imageRect.top && this.anchorRects[2].centerX() + byX < this.imageRect.right && this.anchorRects[2].centerY() + byX < this.imageRect.bottom && this.anchorRects[3].centerX() + byX > this.imageRect.left
				&& this.anchorRects[3].centerY() + byX < this.imageRect.bottom;
	}

	private boolean checkInvalidShape() {
		// The four corners are read in bitmap pixels and handed to PageDetector.
		CropPoint[] points = this.getCropPoints();
		Point pa = new Point(points[0].x, points[0].y);
		Point pb = new Point(points[1].x, points[1].y);
		Point pc = new Point(points[2].x, points[2].y);
		Point pd = new Point(points[3].x, points[3].y);
		return !PageDetector.isValidQuad(pa, pb, pc, pd);
	}

	/**
	 * Each line is in the form a*x + b*y = c and is solved with Cramer's rule. true intersects
	 * edges 0–1 and 2–3; false intersects the diagonals 0–2 and 1–3. Parallel lines return
	 * (-1,-1).
	 */
	private float[] getIntersectCord(boolean isFirstPath) {
		float a0X = this.anchorRects[0].centerX();
		float a1X = this.anchorRects[1].centerX();
		float a2X = this.anchorRects[2].centerX();
		float a3X = this.anchorRects[3].centerX();
		float a0Y = this.anchorRects[0].centerY();
		float a1Y = this.anchorRects[1].centerY();
		float a2Y = this.anchorRects[2].centerY();
		float a3Y = this.anchorRects[3].centerY();
		float[] firstLine;
		float[] secondLine;
		if (isFirstPath) {
			firstLine = this.getEquation(a0X, a0Y, a1X, a1Y);
		} else {
			firstLine = this.getEquation(a0X, a0Y, a2X, a2Y);
		}
		if (isFirstPath) {
			secondLine = this.getEquation(a2X, a2Y, a3X, a3Y);
		} else {
			secondLine = this.getEquation(a1X, a1Y, a3X, a3Y);
		}
		float d = firstLine[0] * secondLine[1] - secondLine[0] * firstLine[1];
		if (d == 0.0f) {
			return new float[] { -1, -1 };
		}
		// Example: line (0,0)-(2,0) is (0,-2,0) and line (1,-1)-(1,1) is (2,0,2); d = 4, x = 4 / 4
		// = 1, y = 0, so they meet at (1,0).
		float x = (firstLine[2] * secondLine[1] - secondLine[2] * firstLine[1]) / d;
		float y = (firstLine[0] * secondLine[2] - secondLine[0] * firstLine[2]) / d;
		return new float[] { x, y };
	}

	private double calculateDistance(float x1, float y1, float x2, float y2) {

		return Math.sqrt(((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1)));
	}

	/**
	 * Tests the point against the bounding box of the drawn outline, not against the quad itself.
	 */
	private boolean isMoving(int posX, int posY) {
		this.cropPath.computeBounds(this.cropRect, true);
		return this.cropRect.contains(posX, posY);

	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draw order: black background, image, dimmed outside area, outline, handles, then
		// magnifier on top. NOTHING mode shows only the image.
		canvas.drawColor(Color.BLACK);
		if (this.viewReady && this.imageReady) {
			this.drawImage(canvas);
			if (this.cropViewMode == CropViewMode.NOCROP || this.cropViewMode == CropViewMode.CROP) {
				this.drawUncropArea(canvas);
				this.drawCropArea(canvas);
				if (this.cropViewMode == CropViewMode.CROP) {
					this.drawCropAnchor(canvas);
					this.drawEdgeAnchor(canvas);
					this.drawPointMagnifier(canvas);
				}
			}
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Log.d(TAG, "onDetachedFromWindow");
	}

	private void drawImage(Canvas canvas) {
		canvas.drawBitmap(this.bitmap, null, this.imageRect, null);
	}

	private void drawCropArea(Canvas canvas) {
		canvas.drawPath(this.cropPath, this.cropRectPaint2);
		canvas.drawPath(this.cropPath, this.cropRectPaint);
	}

	private void drawCropAnchor(Canvas canvas) {
		for (Rect anchor : this.anchorRects) {
			canvas.drawCircle(anchor.centerX(), anchor.centerY(), this.cropAnchorRadius2 / 2, this.cropAnchorPaint2);
			canvas.drawCircle(anchor.centerX(), anchor.centerY(), this.cropAnchorRadius / 2, this.cropAnchorPaint);
		}
	}

	private void drawEdgeAnchor(Canvas canvas) {
		for (Rect anchor : this.edgeAnchorRects) {
			canvas.drawCircle(anchor.centerX(), anchor.centerY(), this.cropAnchorRadius2 / 2, this.cropAnchorPaint2);
			canvas.drawCircle(anchor.centerX(), anchor.centerY(), this.cropAnchorRadius / 2, this.cropAnchorPaint);
		}
	}

	/**
	 * Rebuilds cropPath from the corners every frame. drawCropArea and validateAnchors read this
	 * path, so it must run first.
	 */
	private void drawUncropArea(Canvas canvas) {
		this.cropPath.reset();
		this.cropPath.moveTo(this.anchorRects[0].centerX(), this.anchorRects[0].centerY());
		this.cropPath.lineTo(this.anchorRects[1].centerX(), this.anchorRects[1].centerY());
		this.cropPath.lineTo(this.anchorRects[2].centerX(), this.anchorRects[2].centerY());
		this.cropPath.lineTo(this.anchorRects[3].centerX(), this.anchorRects[3].centerY());
		this.cropPath.close();
		if (this.invalidShape) {
			this.cropAnchorPaint.setColor(Color.RED);
			this.cropAnchorPaint2.setColor(Color.RED);
			this.cropRectPaint2.setColor(Color.RED);
			this.cropRectPaint.setColor(Color.RED);
		} else {
			this.cropAnchorPaint.setColor(Color.WHITE);
			this.cropAnchorPaint2.setColor(Color.GREEN);
			this.cropRectPaint2.setColor(Color.GREEN);
			this.cropRectPaint.setColor(Color.WHITE);
		}
		canvas.save();
		// Clipping with DIFFERENCE dims everything outside the quad, the margins included.
		canvas.clipPath(this.cropPath, Region.Op.DIFFERENCE);
		canvas.drawPaint(this.uncropAreaPaint);
		canvas.restore();
	}

	private void drawPointMagnifier(Canvas canvas) {
		// The magnifier only shows while a corner is held; edge drags leave touchAnchor at -1.
		if (this.touchAnchor > -1) {
			this.magnifierPath.reset();
			this.magnifierPath.addCircle(this.magnifierRect.centerX(), this.magnifierRect.centerY(), this.magnifierSize / 2, Path.Direction.CW);
			canvas.save();
			canvas.clipPath(this.magnifierPath);

			// The preview bitmap is reused and only made again when the source region's size
			// changes.
			if (this.magnifierPreview == null || this.magnifierPoint.width() != this.magnifierPreview.getWidth() || this.magnifierPoint.height() != this.magnifierPreview.getHeight()) {
				this.magnifierPreview = Bitmap.createBitmap(this.magnifierPoint.width(), this.magnifierPoint.height(), this.bitmap.getConfig());
			}
			// Utils.cropBitmap is given the full bitmap, the preview buffer and the centre of
			// magnifierPoint in bitmap pixels.
			Utils.cropBitmap(this.bitmap, this.magnifierPreview, new Point(this.magnifierPoint.centerX(), this.magnifierPoint.centerY()));
			canvas.drawBitmap(this.magnifierPreview, null, this.magnifierRect, null);
			canvas.restore();
			// The ring radius is reduced by the stroke width so it stays within the clipped
			// circle; the two lines then draw a crosshair at the centre.
			canvas.drawCircle(this.magnifierRect.centerX(), this.magnifierRect.centerY(), this.magnifierSize / 2 - this.magnifierBoundWidth, this.magnifierPaint);
			canvas.drawLine(this.magnifierRect.centerX() - this.magnifierCenterPointSize, this.magnifierRect.centerY(), this.magnifierRect.centerX() + this.magnifierCenterPointSize, this.magnifierRect.centerY(), this.magnifierPaint);
			canvas.drawLine(this.magnifierRect.centerX(), this.magnifierRect.centerY() - this.magnifierCenterPointSize, this.magnifierRect.centerX(), this.magnifierRect.centerY() + this.magnifierCenterPointSize, this.magnifierPaint);
		}
	}

	public void setImageBitmap(Bitmap bitmap) {
		// A null bitmap is ignored; if the view has no size yet, loadBitmap waits and
		// onSizeChanged loads it later.
		if (bitmap != null) {
			this.bitmap = bitmap;
			this.loadBitmap();
		}
	}

	private void loadBitmap() {
		if (this.viewReady) {
			// A bitmap with no pixels leaves imageReady false, which blocks both touch handling
			// and drawing.
			this.imageReady = this.bitmap.getHeight() > 0 && this.bitmap.getWidth() > 0;
			this.initDrawArea();
		}
	}

	public void setCropPoint(CropPoint[] cropPoints) {
		// The points are kept so initDrawArea can apply them again after a later layout or bitmap
		// load.
		this.cropPoints = cropPoints;
		this.loadCropPoints();

	}

	private void loadCropPoints() {
		if (this.imageReady) {
			for (CropPoint point : this.cropPoints) {
				// Maps bitmap pixels to view pixels; x 2000 on a 4000px bitmap with imageRect left
				// 32 and width 1016 gives 540. Each point's cropPoint picks its slot.
				int x = (int) (point.x * 1.0f / this.bitmap.getWidth() * this.imageRect.width() + this.imageRect.left);
				int y = (int) (point.y * 1.0f / this.bitmap.getHeight() * this.imageRect.height() + this.imageRect.top);
				this.anchorRects[point.cropPoint].set(x - this.cropAnchorRadius, y - this.cropAnchorRadius, x + this.cropAnchorRadius, y + this.cropAnchorRadius);
			}
			this.checkInvalidShape();
			// Puts the loaded corners in order and sets invalidShape.
			this.validateAnchors();
			this.invalidate();
		}

	}

	public void setCropViewMode(CropViewMode cropViewMode) {
		this.cropViewMode = cropViewMode;
		this.invalidate();
	}

	/**
	 * Returns the axis-aligned box around all four corners in bitmap pixels. Example: corners
	 * spanning x 286 to 794 in a rect at left 32 with width 1016 and a 4000px bitmap give left
	 * 1000 and right 3000.
	 */
	public Rect crop() {
		this.cropRect.set(this.anchorRects[0].centerX(), this.anchorRects[0].centerY(), this.anchorRects[0].centerX(), this.anchorRects[0].centerY());
		for (int i = 1; i < this.anchorRects.length; i++) {
			this.cropRect.union(this.anchorRects[i].centerX(), this.anchorRects[i].centerY());
		}
		int left = (int) ((this.cropRect.left*1.0f - this.imageRect.left) / this.imageRect.width() * this.bitmap.getWidth());
		int top = (int) ((this.cropRect.top*1.0f - this.imageRect.top) / this.imageRect.height() * this.bitmap.getHeight());
		int right = left + (int) ((this.cropRect.width()*1.0f / this.imageRect.width()) * this.bitmap.getWidth());
		int bottom = top + (int) ((this.cropRect.height()*1.0f / this.imageRect.height()) * this.bitmap.getHeight());
		return new Rect(left, top, right, bottom);
	}

	public CropPoint[] getCropPoints() {
		CropPoint[] cropPoints = new CropPoint[4];
		// Before the image is ready this returns four points at (0,0) and leaves the stored
		// cropPoints as they are.
		if (this.imageReady) {
			for (int i = 0; i < this.anchorRects.length; i++) {
				int x = (int) (((this.anchorRects[i].centerX()*1.0f - this.imageRect.left) / this.imageRect.width()) * this.bitmap.getWidth());
				int y = (int) (((this.anchorRects[i].centerY()*1.0f - this.imageRect.top) / this.imageRect.width()) * this.bitmap.getWidth());
				cropPoints[i] = new CropPoint(i, x, y);
			}
			this.cropPoints = cropPoints;
		} else {
			for (int i = 0; i < 4; i++) {
				cropPoints[i] = new CropPoint(i, 0, 0);
			}
		}

		return cropPoints;
	}

	public boolean isInvalidShape() {
		// Only reflects the shape as of the last validateAnchors call.
		return this.invalidShape;
	}

	public boolean isValidShape() {
		return !this.invalidShape;
	}

	/**
	 * Line through two points as a*x + b*y = c; for (0,0) and (2,0) that is a = 0, b = -2, c = 0.
	 */
	private float[] getEquation(float x1, float y1, float x2, float y2) {
		float a = y2 - y1;
		float b = x1 - x2;
		float c = x1 * a + y1 * b;

		return new float[] { a, b, c };
	}

	public void setValidPortion(double validPortion) {
		this.validPortion = validPortion;
	}

	public void setCropPointListener(CropPointListener cropPointListener){
		mCropPointListener = cropPointListener;
	}

	/**
	 * Only CROP accepts touch and draws handles; NOCROP shows the outline and dimmed area without
	 * handles.
	 */
	public enum CropViewMode {
		NOTHING, NOCROP, CROP
	}

	public interface CropPointListener{
		void onCropPointMoved();
	}
}
