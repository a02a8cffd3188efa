/*
 * Shows a bitmap fitted inside the view with a margin and draws editable line segments over it,
 * letting the user drag segment endpoints while in CROP mode. Segment endpoints are stored in
 * bitmap pixel coordinates; each draw and each touch-down maps them forward into view coordinates
 * through mBackgroundRegion, and each drag maps the touch position back into bitmap coordinates
 * and clamps it. onDraw recomputes the background region whenever the view size or bitmap changes,
 * before any drawer runs, so the coordinate mappings read a current region. A segment that crosses
 * or touches another is drawn red and clears mValidShape for that pass. While an endpoint is being
 * dragged, a circular magnifier is drawn in the top corner away from the finger.
 */
package com.zalrorio.documentscanner.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalrorio.documentscanner.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LineSegmentView extends View {
    /**
     * Holds a pixel value converted from 8 dp; it is both the handle circle radius and the margin
     * kept around the fitted bitmap.
     */
    public final int POINT_RADIUS_DP;
    /**
     * Left and right margin for the fitted bitmap, equal to the handle radius so a handle on the
     * image edge still fits inside the view.
     */
    private final int VIEW_BOUND_LEFT;
    private final int VIEW_BOUND_TOP;
    /**
     * Public and shared: onTouchEvent feeds it events, and MagnifierDrawer reads its drag state,
     * touch point and selection on each draw.
     */
    public final LineSegmentDrager mLineSegmentDrager;
    /**
     * Drawers run in insertion order on every draw, so the magnifier added second is painted over
     * the segments.
     */
    private final List<Drawer> mDrawerList = new ArrayList<>();
    private final Comparator<LineSegment> mLineSegmentComparator =
            new Comparator<LineSegment>() {
                @Override
                public int compare(LineSegment lineSegment, LineSegment otherSegment) {
                    Point firstMiddle =
                            new Point(
                                    (lineSegment.mStartPoint.x + lineSegment.mEndPoint.x) / 2,
                                    (lineSegment.mStartPoint.y + lineSegment.mEndPoint.y) / 2);
                    Point secondMiddle =
                            new Point(
                                    (otherSegment.mStartPoint.x + otherSegment.mEndPoint.x) / 2,
                                    (otherSegment.mStartPoint.y + otherSegment.mEndPoint.y) / 2);

                    if (firstMiddle.x == secondMiddle.x) {
                        return 0;
                    }

                    return firstMiddle.x < secondMiddle.x ? 1 : -1;
                }
            };
    /**
     * Endpoints here are in bitmap pixels; getLineSegments hands out this same list, so changes
     * made through it show on the next redraw.
     */
    public final List<LineSegment> mLineSegments = new ArrayList<>();
    /**
     * Ids start at 1 and only ever increase; clearAll does not reset this, so ids are not reused
     * after clearing.
     */
    private int mMaxLineSegmentId = 0;
    /**
     * In NOCROP the touch handler ignores all input and no endpoint handles are drawn; only the
     * lines appear.
     */
    public Mode mMode = Mode.NOCROP;
    /**
     * Overwritten on every LineSegmentDrawer pass, so it reflects the state of the most recent
     * draw only.
     */
    public boolean mValidShape = true;
    public Bitmap mBackgroundBitmap;
    /**
     * Destination rectangle of the bitmap in view pixels; it stays null until the first onDraw
     * that passes isReady.
     */
    public Rect mBackgroundRegion;
    /**
     * -1 never matches a real size, so the first ready onDraw always computes the region and
     * notifies the drawers.
     */
    public int mViewHeight = -1;
    public int mViewWidth = -1;

    public LineSegmentView(Context context) {
        super(context);
        // The converted value is truncated to an int, so fractional pixels are dropped from the
        // radius and margin.
        POINT_RADIUS_DP = (int) Utils.convertDpToPixel(8, context);
        VIEW_BOUND_LEFT = POINT_RADIUS_DP;
        VIEW_BOUND_TOP = VIEW_BOUND_LEFT;
        mLineSegmentDrager = new LineSegmentDrager();

        init();
    }

    public LineSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        POINT_RADIUS_DP = (int) Utils.convertDpToPixel(8, context);
        VIEW_BOUND_LEFT = POINT_RADIUS_DP;
        VIEW_BOUND_TOP = VIEW_BOUND_LEFT;
        mLineSegmentDrager = new LineSegmentDrager();

        init();
    }

    /**
     * Segments are drawn first and the magnifier second, so the magnifier covers any line under
     * it.
     */
    private void init() {
        mDrawerList.add(new LineSegmentDrawer());
        mDrawerList.add(new MagnifierDrawer());
    }

    /**
     * Stores copies of both points, so later changes to the caller's Point objects do not move the
     * segment; the first call on a fresh view returns id 1.
     */
    public int addLineSegment(Point startPoint, Point endPoint) {
        mMaxLineSegmentId++;

        LineSegment lineSegment = new LineSegment(mMaxLineSegmentId);
        lineSegment.update(new Point(startPoint), new Point(endPoint));

        mLineSegments.add(lineSegment);
        invalidate();

        return mMaxLineSegmentId;
    }

    /**
     * The arrays are read in parallel, so endPoints must be at least as long as startPoints;
     * returns the id of the last segment added, or the unchanged current maximum if startPoints is
     * empty.
     */
    public int addLineSegments(Point[] startPoints, Point[] endPoints) {
        for (int i = 0; i < startPoints.length; i++) {
            mMaxLineSegmentId++;

            LineSegment lineSegment = new LineSegment(mMaxLineSegmentId);
            lineSegment.update(new Point(startPoints[i]), new Point(endPoints[i]));

            mLineSegments.add(lineSegment);
        }
        invalidate();

        return mMaxLineSegmentId;
    }

    /**
     * Only segments are removed; the bitmap, mode and id counter are kept.
     */
    public void clearAll() {
        mLineSegments.clear();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without a bitmap or a laid-out size there is nothing to fit, and the region would be
        // computed from a zero dimension.
        if (!isReady()) {
            return;
        }

        // Also triggers after setImageBitmap, which sets mViewHeight to -1 so the new bitmap's
        // aspect ratio is fitted.
        if (mViewHeight != getHeight() || mViewWidth != getWidth()) {
            mViewHeight = getHeight();
            mViewWidth = getWidth();

            // Must come before the drawers run, because calculateScaledPoints divides by and
            // offsets with this region.
            computeBackgroundRegion();

            for (Drawer drawer : mDrawerList) {
                drawer.onViewSizeChanged();
            }
        }

        // A null source rect scales the whole bitmap into the region.
        canvas.drawBitmap(mBackgroundBitmap, null, mBackgroundRegion, null);

        for (Drawer drawer : mDrawerList) {
            drawer.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Every gesture is delegated; the handler returns true for ignored gestures so the view
        // keeps receiving them.
        return mLineSegmentDrager.handleTouchEvent(motionEvent);
    }

    public boolean isReady() {
        return (mBackgroundBitmap != null && getHeight() > 0 && getWidth() > 0);
    }

    /**
     * A null bitmap skips invalidate; isReady then makes any later onDraw and touch handling bail
     * out.
     */
    public void setImageBitmap(final Bitmap bitmap) {
        mBackgroundBitmap = bitmap;
        // Forces the next onDraw to refit the background region to this bitmap.
        mViewHeight = -1;

        if (mBackgroundBitmap != null) {
            invalidate();
        }
    }

    /**
     * Fits the bitmap by aspect ratio with a margin on the constrained axis and centres it on the
     * other. Example: bitmap 2000x1000 (ratio 2.0), view 1080x1920 (ratio 0.5625), margin 21; 2.0
     * > 0.5625 so width binds: destWidth = 1080 - 42 = 1038, destHeight = 519, offset (21, (1920 -
     * 519) / 2 = 700), giving region (21, 700, 1059, 1219).
     */
    private void computeBackgroundRegion() {
        int bitmapWidth = mBackgroundBitmap.getWidth();
        int bitmapHeight = mBackgroundBitmap.getHeight();
        if (mBackgroundRegion == null) {
            mBackgroundRegion = new Rect();
        }
        float ratio = bitmapWidth * 1.0f / bitmapHeight;
        if (ratio > mViewWidth * 1.0f / mViewHeight) {
            int destWidth = mViewWidth - VIEW_BOUND_LEFT * 2;
            int destHeight = (int) (destWidth / ratio);
            mBackgroundRegion.set(0, 0, destWidth, destHeight);
            mBackgroundRegion.offset(VIEW_BOUND_LEFT, (mViewHeight - destHeight) / 2);
        } else {
            int destHeight = mViewHeight - VIEW_BOUND_TOP * 2;
            int destWidth = (int) (destHeight * ratio);
            mBackgroundRegion.set(0, 0, destWidth, destHeight);
            mBackgroundRegion.offset((mViewWidth - destWidth) / 2, VIEW_BOUND_TOP);
        }
    }

    private void removeLineSegment(int id) {
        for (LineSegment lineSegment : mLineSegments) {
            if (lineSegment.mId == id) {
                mLineSegments.remove(lineSegment);
                invalidate();
                break;
            }
        }
    }

    public void setMode(Mode mode) {
        mMode = mode;
        invalidate();
    }

    public boolean isValidShape() {
        return mValidShape;
    }

    public List<LineSegment> getLineSegments() {
        return mLineSegments;
    }

    /**
     * Selects whether endpoints can be dragged and whether handles are drawn; setMode triggers a
     * redraw.
     */
    public enum Mode {
        NOCROP,
        CROP,
    }

    /**
     * IDLE becomes PREPARE_MOVING on touch-down and MOVED on the first move of a selected
     * endpoint; up or cancel returns it to IDLE.
     */
    enum DragState {
        IDLE,
        PREPARE_MOVING,
        MOVED,
    }

    /**
     * onViewSizeChanged is called after the background region is recomputed and before draw in the
     * same onDraw pass.
     */
    interface Drawer {
        void draw(Canvas canvas);

        void onViewSizeChanged();
    }

    /**
     * Inner class, so its mappings read the outer view's bitmap, region and size; m*Point fields
     * are bitmap pixels, mScaled*Point fields are view pixels.
     */
    public class LineSegment {
        public Point mEndPoint;
        public int mId;
        public Point mStartPoint;
        public final Point mScaledEndPoint = new Point();
        public final Point mScaledStartPoint = new Point();

        public LineSegment(int id) {
            mId = id;
        }

        /**
         * Keeps the given references as they are; addLineSegment and addLineSegments pass fresh
         * copies here.
         */
        public void update(Point startPoint, Point endPoint) {
            mStartPoint = startPoint;
            mEndPoint = endPoint;
        }

        /**
         * Clamps to [0, width - 1] and [0, height - 1] of the bitmap; with a 2000-wide bitmap, x =
         * -5 becomes 0 and x = 2100 becomes 1999.
         */
        private void validPoint(Point point) {
            if (point.x < 0) {
                point.x = 0;
            }
            if (point.y < 0) {
                point.y = 0;
            }
            if (point.x >= mBackgroundBitmap.getWidth() - 1) {
                point.x = mBackgroundBitmap.getWidth() - 1;
            }
            if (point.y >= mBackgroundBitmap.getHeight() - 1) {
                point.y = mBackgroundBitmap.getHeight() - 1;
            }
        }

        /**
         * Clamps to the whole view, not to the background region, so the margin stays reachable.
         */
        private void validScaledPoint(Point point) {
            if (point.x < 0) {
                point.x = 0;
            }
            if (point.y < 0) {
                point.y = 0;
            }
            if (point.x >= mViewWidth - 1) {
                point.x = mViewWidth - 1;
            }
            if (point.y >= mViewHeight - 1) {
                point.y = mViewHeight - 1;
            }
        }

        /**
         * Inverse of calculateScaledPoints and needs mBackgroundRegion set by a prior onDraw.
         * Example with region left 21, width 1038, bitmap width 2000: scaledX = 0.519, and touch x
         * = 540 gives (540 - 21) / 0.519 = 1000. The raw touch stays in mScaledStartPoint until
         * the next calculateScaledPoints replaces it.
         */
        public void updateScaledStartPoint(int x, int y) {
            mScaledStartPoint.set(x, y);
            float scaledX = mBackgroundRegion.width() * 1.0f / mBackgroundBitmap.getWidth();
            float scaledY = mBackgroundRegion.height() * 1.0f / mBackgroundBitmap.getHeight();

            mStartPoint.x = (int) ((mScaledStartPoint.x - mBackgroundRegion.left) / scaledX);
            mStartPoint.y = (int) ((mScaledStartPoint.y - mBackgroundRegion.top) / scaledY);

            validPoint(mStartPoint);
        }

        /**
         * Same mapping and clamping as updateScaledStartPoint, applied to the end point.
         */
        public void updateScaledEndPoint(int x, int y) {
            mScaledEndPoint.set(x, y);
            float scaledX = mBackgroundRegion.width() * 1.0f / mBackgroundBitmap.getWidth();
            float scaledY = mBackgroundRegion.height() * 1.0f / mBackgroundBitmap.getHeight();

            mEndPoint.x = (int) ((mScaledEndPoint.x - mBackgroundRegion.left) / scaledX);
            mEndPoint.y = (int) ((mScaledEndPoint.y - mBackgroundRegion.top) / scaledY);

            validPoint(mEndPoint);
        }

        /**
         * Maps bitmap pixels to view pixels; continuing the example, bitmap x = 1000 gives 1000 *
         * 0.519 + 21 = 540. Both directions truncate, so a round trip can shift a point by a
         * pixel.
         */
        public void calculateScaledPoints() {
            float scaledX = mBackgroundRegion.width() * 1.0f / mBackgroundBitmap.getWidth();
            float scaledY = mBackgroundRegion.height() * 1.0f / mBackgroundBitmap.getHeight();

            mScaledStartPoint.x = (int) (mStartPoint.x * scaledX) + mBackgroundRegion.left;
            mScaledStartPoint.y = (int) (mStartPoint.y * scaledY) + mBackgroundRegion.top;
            mScaledEndPoint.x = (int) (mEndPoint.x * scaledX) + mBackgroundRegion.left;
            mScaledEndPoint.y = (int) (mEndPoint.y * scaledY) + mBackgroundRegion.top;

            validScaledPoint(mScaledStartPoint);
            validScaledPoint(mScaledEndPoint);
        }

        /**
         * Writes each segment as a x + b y = c and solves the pair by Cramer's rule; delta zero
         * means the lines are parallel. Example: (0,0)-(10,10) gives (10, -10, 0) and
         * (0,10)-(10,0) gives (-10, -10, -100); delta = -200, and the intersection is (5, 5).
         */
        public boolean isOverlapped(LineSegment lineSegment) {
            float[] abc = getEquation();
            float a1 = abc[0];
            float b1 = abc[1];
            float c1 = abc[2];

            float[] abc2 = lineSegment.getEquation();
            float a2 = abc2[0];
            float b2 = abc2[1];
            float c2 = abc2[2];
            float delta = a1 * b2 - a2 * b1;

            if (delta != 0) {
                Point intersection = new Point();
                // The intersection is truncated to whole pixels before the distance checks.
                intersection.x = (int) ((b2 * c1 - b1 * c2) / delta);
                intersection.y = (int) ((a1 * c2 - a2 * c1) / delta);

                // The intersection lies on a segment when the distances from both endpoints to it
                // add up to the segment length, within 0.01; segments sharing an endpoint meet
                // there and so count as overlapping.
                double firstCompare =
                        distance(mStartPoint, mEndPoint)
                                - (distance(mStartPoint, intersection) + distance(mEndPoint, intersection));
                double secondCompare =
                        distance(lineSegment.mStartPoint, lineSegment.mEndPoint)
                                - (distance(lineSegment.mStartPoint, intersection)
                                + distance(lineSegment.mEndPoint, intersection));

                return !(Math.abs(firstCompare) >= 0.01) && !(Math.abs(secondCompare) >= 0.01);
            } else {
                // For parallel lines, a nonzero cross product means the other segment is off this
                // line, so they cannot touch.
                if (cross(lineSegment.mStartPoint) != 0 || lineSegment.cross(mStartPoint) != 0) {
                    return false;
                }

                // Collinear segments overlap when any endpoint falls inside the other segment's
                // bounding box.
                return isWithin(lineSegment.mStartPoint) || isWithin(lineSegment.mEndPoint)
                        || lineSegment.isWithin(mStartPoint) || lineSegment.isWithin(mEndPoint);
            }
        }

        private double distance(Point p1, Point p2) {
            return Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
        }

        /**
         * Z component of (end - start) x (p - start); zero means p lies on the infinite line. The
         * long casts keep the products from overflowing int.
         */
        private long cross(Point p) {
            return (long) (mEndPoint.x - mStartPoint.x) * (p.y - mStartPoint.y)
                    - (long) (mEndPoint.y - mStartPoint.y) * (p.x - mStartPoint.x);
        }

        /**
         * Bounding-box test; it only implies lying on the segment because the caller has already
         * checked collinearity.
         */
        private boolean isWithin(Point p) {
            return p.x >= Math.min(mStartPoint.x, mEndPoint.x)
                    && p.x <= Math.max(mStartPoint.x, mEndPoint.x)
                    && p.y >= Math.min(mStartPoint.y, mEndPoint.y)
                    && p.y <= Math.max(mStartPoint.y, mEndPoint.y);
        }

        /**
         * a and b come from the endpoint differences, and c is the start point substituted into a
         * x + b y, so both endpoints satisfy the equation.
         */
        private float[] getEquation() {
            float a = mEndPoint.y - mStartPoint.y;
            float b = mStartPoint.x - mEndPoint.x;
            float c = a * mStartPoint.x + b * mStartPoint.y;

            return new float[]{a, b, c};
        }

        /**
         * Segments are equal by id alone; any non-segment falls back to identity and so compares
         * unequal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof LineSegment)) {
                return super.equals(obj);
            }

            LineSegment other = (LineSegment) obj;

            return other.mId == mId;
        }

        public Point getStartPoint() {
            return mStartPoint;
        }

        public Point getEndPoint() {
            return mEndPoint;
        }
    }

    /**
     * Tracks one drag at a time: the selected segment, which end of it, the last touch point and
     * the DragState.
     */
    class LineSegmentDrager {
        /**
         * In dp; the constructor converts it to pixels for the half-size of the square hit box
         * around each handle.
         */
        private final float DRAG_TOLERANCE = 16;
        private final int CLICKED_POINT_RADIUS_DP;
        private DragState mDragState = DragState.IDLE;
        private Point mLastPoint = new Point();
        private final Rect mRect = new Rect();
        private LineSegment mSelectedLineSegment = null;
        private boolean mTouchOnStartPoint = false;

        public LineSegmentDrager() {
            CLICKED_POINT_RADIUS_DP = (int) Utils.convertDpToPixel(DRAG_TOLERANCE, getContext());
        }

        /**
         * Rect.contains excludes the right and bottom edges; for a handle at (540, 700) and
         * tolerance 42, x hits in [498, 582).
         */
        public boolean isTouchOnPoint(Point point, int clickedX, int clickedY) {
            mRect.set(
                    point.x - CLICKED_POINT_RADIUS_DP,
                    point.y - CLICKED_POINT_RADIUS_DP,
                    point.x + CLICKED_POINT_RADIUS_DP,
                    point.y + CLICKED_POINT_RADIUS_DP);

            return mRect.contains(clickedX, clickedY);
        }

        public boolean handleTouchEvent(MotionEvent motionEvent) {
            // Returns true while not ready, with no segments, or in NOCROP, consuming the gesture
            // without acting on it.
            if (!isReady() || mLineSegments.size() == 0) {
                return true;
            }

            if (mMode == Mode.NOCROP) {
                return true;
            }

            int touchedX = (int) motionEvent.getX();
            int touchedY = (int) motionEvent.getY();
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A down while not IDLE is ignored, so a drag in progress keeps its selection.
                    if (mDragState == DragState.IDLE) {
                        findSelectedSegmentPoint(touchedX, touchedY);

                        mLastPoint.set(touchedX, touchedY);
                        mDragState = DragState.PREPARE_MOVING;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move with no selected endpoint, or outside a started gesture, just drops
                    // any selection.
                    if (mSelectedLineSegment == null
                            || (mDragState != DragState.PREPARE_MOVING
                            && mDragState != DragState.MOVED)) {
                        mSelectedLineSegment = null;
                        break;
                    }

                    // Updated before the redraw so MagnifierDrawer places itself against the
                    // current finger position.
                    mLastPoint.set(touchedX, touchedY);
                    mDragState = DragState.MOVED;

                    // Only bitmap coordinates are updated here; the next draw recomputes the
                    // handle from the clamped point, so the handle stops at the image edge even if
                    // the finger keeps going.
                    if (mTouchOnStartPoint) {
                        mSelectedLineSegment.updateScaledStartPoint(touchedX, touchedY);
                    } else {
                        mSelectedLineSegment.updateScaledEndPoint(touchedX, touchedY);
                    }
                    invalidate();
                    break;
                // Clearing the state makes isMoving false, so the redraw removes the magnifier.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mSelectedLineSegment = null;
                    mDragState = DragState.IDLE;
                    invalidate();
                    break;
                // Other actions, such as extra pointers, return false.
                default:
                    return false;
            }

            return true;
        }

        /**
         * Recomputes view coordinates first so the hit test uses the current region. Later matches
         * win: a later segment replaces an earlier one, and a segment's end point replaces its
         * start point when both are hit. A touch that misses leaves the selection unchanged.
         */
        public void findSelectedSegmentPoint(int touchedX, int touchedY) {
            for (LineSegment lineSegment : mLineSegments) {
                lineSegment.calculateScaledPoints();

                if (isTouchOnPoint(lineSegment.mScaledStartPoint, touchedX, touchedY))
                    {
                        mSelectedLineSegment = lineSegment;
                        mTouchOnStartPoint = true;
                    }

                if (isTouchOnPoint(lineSegment.mScaledEndPoint, touchedX, touchedY)) {
                    mSelectedLineSegment = lineSegment;
                    mTouchOnStartPoint = false;
                }
            }
        }

        /**
         * True only after at least one move with a selected endpoint; a plain tap never reaches
         * MOVED.
         */
        public boolean isMoving() {
            return mDragState == DragState.MOVED;
        }

        /**
         * Returns the internal Point, which the next touch event overwrites.
         */
        public Point getCurrentTouchPoint() {
            return mLastPoint;
        }

        public LineSegment getSelectedLineSegment() {
            return mSelectedLineSegment;
        }

        public boolean isTouchOnStartPoint() {
            return mTouchOnStartPoint;
        }
    }

    /**
     * Draws each segment as a bordered line and, in CROP mode, two handle circles, and recomputes
     * mValidShape on the way.
     */
    class LineSegmentDrawer implements Drawer {
        private final Rect mEndPointGraph = new Rect();
        private final Paint mInvalidLinePaint = new Paint();
        private final Paint mInvalidPointPaint = new Paint();
        private final Path mLinePath = new Path();
        private final Rect mStartPointGraph = new Rect();
        private final Paint mValidLineBorderPaint = new Paint();
        private final Paint mValidLinePaint = new Paint();
        private final Paint mValidPointBorderPaint = new Paint();
        private final Paint mValidPointPaint = new Paint();

        /**
         * A valid line is a 2 dp white stroke over a 3 dp green one, which leaves a green outline;
         * an invalid line uses the same 3 dp red paint for both passes.
         */
        public LineSegmentDrawer() {
            mValidLinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            mValidLineBorderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            mInvalidLinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

            mValidPointPaint.setColor(Color.WHITE);

            mValidPointBorderPaint.setColor(Color.GREEN);
            mValidPointBorderPaint.setStyle(Paint.Style.STROKE);
            mValidPointBorderPaint.setStrokeWidth(Utils.convertDpToPixel(1, getContext()));

            mValidLinePaint.setStyle(Paint.Style.STROKE);
            mValidLinePaint.setColor(Color.WHITE);

            mValidLineBorderPaint.setColor(Color.GREEN);
            mValidLineBorderPaint.setStrokeWidth(Utils.convertDpToPixel(3, getContext()));
            mValidLineBorderPaint.setStyle(Paint.Style.STROKE);

            mValidLinePaint.setStrokeWidth(Utils.convertDpToPixel(2, getContext()));

            mInvalidPointPaint.setColor(Color.RED);

            mInvalidLinePaint.setStyle(Paint.Style.STROKE);
            mInvalidLinePaint.setColor(Color.RED);
            mInvalidLinePaint.setStrokeWidth(Utils.convertDpToPixel(3, getContext()));
        }

        @Override
        public void draw(Canvas canvas) {
            // Reset on each pass; one invalid segment below clears it again.
            mValidShape = true;

            for (LineSegment lineSegment : mLineSegments) {
                // Recomputed on every draw because a resize or drag may have changed the region or
                // the bitmap points.
                lineSegment.calculateScaledPoints();

                // Boxes centred on the handle positions; their centres give back the scaled points
                // for the path and circles.
                mStartPointGraph.set(
                        lineSegment.mScaledStartPoint.x - POINT_RADIUS_DP,
                        lineSegment.mScaledStartPoint.y - POINT_RADIUS_DP,
                        lineSegment.mScaledStartPoint.x + POINT_RADIUS_DP,
                        lineSegment.mScaledStartPoint.y + POINT_RADIUS_DP);
                mEndPointGraph.set(
                        lineSegment.mScaledEndPoint.x - POINT_RADIUS_DP,
                        lineSegment.mScaledEndPoint.y - POINT_RADIUS_DP,
                        lineSegment.mScaledEndPoint.x + POINT_RADIUS_DP,
                        lineSegment.mScaledEndPoint.y + POINT_RADIUS_DP);

                Paint pointPaint;
                Paint pointBorderPaint;
                Paint currentLinePaint;
                Paint currentLineBorderPaint;

                // Every segment is tested against every other, so a draw costs a number of overlap
                // tests that grows with the square of the segment count.
                if (isValidLineSegment(lineSegment)) {
                    pointPaint = mValidPointPaint;
                    pointBorderPaint = mValidPointBorderPaint;
                    currentLinePaint = mValidLinePaint;
                    currentLineBorderPaint = mValidLineBorderPaint;
                } else {
                    mValidShape = false;

                    pointPaint = mInvalidPointPaint;
                    pointBorderPaint = mInvalidPointPaint;
                    currentLinePaint = mInvalidLinePaint;
                    currentLineBorderPaint = mInvalidLinePaint;
                }

                {
                    mLinePath.reset();
                    mLinePath.moveTo(mStartPointGraph.centerX(), mStartPointGraph.centerY());
                    mLinePath.lineTo(mEndPointGraph.centerX(), mEndPointGraph.centerY());
                    // The wider border goes first so the narrower line sits on top of it.
                    canvas.drawPath(mLinePath, currentLineBorderPaint);
                    canvas.drawPath(mLinePath, currentLinePaint);
                }

                // Each handle is filled, then stroked; invalid segments use the same red fill
                // paint for both.
                if (mMode == Mode.CROP) {
                    canvas.drawCircle(
                            mStartPointGraph.centerX(),
                            mStartPointGraph.centerY(),
                            POINT_RADIUS_DP,
                            pointPaint);
                    canvas.drawCircle(
                            mEndPointGraph.centerX(),
                            mEndPointGraph.centerY(),
                            POINT_RADIUS_DP,
                            pointPaint);

                    canvas.drawCircle(
                            mStartPointGraph.centerX(),
                            mStartPointGraph.centerY(),
                            POINT_RADIUS_DP,
                            pointBorderPaint);
                    canvas.drawCircle(
                            mEndPointGraph.centerX(),
                            mEndPointGraph.centerY(),
                            POINT_RADIUS_DP,
                            pointBorderPaint);
                }
            }
        }

        /**
         * Compares by reference, so a segment is not tested against itself; an overlap with any
         * other marks it invalid.
         */
        private boolean isValidLineSegment(LineSegment lineSegment) {
            for (LineSegment segment : mLineSegments) {
                if (segment != lineSegment && segment.isOverlapped(lineSegment)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Nothing here depends on the view size, because positions are recomputed on every draw.
         */
        public void onViewSizeChanged() {
        }
    }

    class MagnifierDrawer implements Drawer {
        private static final float MAGNIFIER_RADIUS = 0.1f;
        private final Path mMagnifierPath = new Path();
        private final Rect mMagnifierRectDst = new Rect();
        private final Paint mPaint = new Paint();
        /**
         * Reused between draws and recreated only when the 20% preview size changes, for example
         * after a new bitmap.
         */
        private Bitmap mPreview;
        private int mMagnifierBoundWidth;
        /**
         * Half-length of each crosshair arm, 8 dp in pixels.
         */
        private int mMagnifierCenterPointSize;
        private int mMagnifierSize;

        MagnifierDrawer() {
            mPaint.setColor(Color.GREEN);
            mPaint.setStyle(Paint.Style.STROKE);

            mMagnifierCenterPointSize = (int) (Utils.convertDpToPixel(8, getContext()));
        }

        @Override
        public void onViewSizeChanged() {
            // A third of the shorter side; a 1080x1920 view gives 360.
            if (mViewWidth > mViewHeight) {
                mMagnifierSize = mViewHeight / 3;
            } else {
                mMagnifierSize = mViewWidth / 3;
            }

            // Set here rather than in the constructor; onDraw calls this before the first draw, so
            // the stroke width is in place when the magnifier is drawn.
            mMagnifierBoundWidth = (int) (Utils.convertDpToPixel(2, getContext()));
            mPaint.setStrokeWidth(mMagnifierBoundWidth);
        }

        @Override
        public void draw(Canvas canvas) {
            if (!isReady()) {
                return;
            }

            // The preview is 20% of the bitmap in each dimension; 2000x1000 gives 400x200.
            int previewWidth = (int) (mBackgroundBitmap.getWidth() * 0.2f);
            int previewHeight = (int) (mBackgroundBitmap.getHeight() * 0.2f);

            if (mPreview == null
                    || previewWidth != mPreview.getWidth()
                    || previewHeight != mPreview.getHeight()) {
                mPreview = Bitmap.createBitmap(previewWidth, previewHeight, mBackgroundBitmap.getConfig());
            }

            if (mLineSegmentDrager.isMoving()) {
                // Placed on the side opposite the finger: in a 1080-wide view a finger at x = 700
                // puts it top-left, and one at x = 300 puts it top-right.
                if (mLineSegmentDrager.getCurrentTouchPoint().x > mViewWidth / 2) {
                    mMagnifierRectDst.set(
                            mMagnifierBoundWidth,
                            mMagnifierBoundWidth,
                            mMagnifierSize,
                            mMagnifierSize);
                } else {
                    mMagnifierRectDst.set(
                            mViewWidth - mMagnifierSize - mMagnifierBoundWidth,
                            mMagnifierBoundWidth,
                            mViewWidth,
                            mMagnifierSize);
                }

                mMagnifierPath.reset();
                // The circle is inscribed in the destination rect and later becomes the clip, so
                // the square preview shows as a disc.
                mMagnifierPath.addCircle(mMagnifierRectDst.centerX(), mMagnifierRectDst.centerY(), mMagnifierSize / 2, Path.Direction.CW);

                LineSegment selectedSegment = mLineSegmentDrager.getSelectedLineSegment();
                // Uses the dragged endpoint in bitmap pixels, which is clamped, rather than the
                // raw touch position.
                Point touchPoint = (mLineSegmentDrager.isTouchOnStartPoint()) ? selectedSegment.mStartPoint : selectedSegment.mEndPoint;

                // save and restore keep the circular clip to the preview only, so the ring and
                // crosshair drawn next are not clipped.
                canvas.save();
                canvas.clipPath(mMagnifierPath);
                Utils.cropBitmap(mBackgroundBitmap, mPreview, touchPoint);
                canvas.drawBitmap(mPreview, null, mMagnifierRectDst, null);
                canvas.restore();

                // A green ring around the preview, then a crosshair at its centre marking the
                // dragged endpoint.
                canvas.drawCircle(mMagnifierRectDst.centerX(), mMagnifierRectDst.centerY(), mMagnifierSize / 2, mPaint);

                canvas.drawLine(
                        mMagnifierRectDst.centerX() - mMagnifierCenterPointSize,
                        mMagnifierRectDst.centerY(),
                        mMagnifierRectDst.centerX() + mMagnifierCenterPointSize,
                        mMagnifierRectDst.centerY(),
                        mPaint);

                canvas.drawLine(
                        mMagnifierRectDst.centerX(),
                        mMagnifierRectDst.centerY() - mMagnifierCenterPointSize,
                        mMagnifierRectDst.centerX(),
                        mMagnifierRectDst.centerY() + mMagnifierCenterPointSize,
                        mPaint);
            }
        }
    }
}
