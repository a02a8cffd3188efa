package com.zalrorio.documentscanner.ui.common.viewhover;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Custom View allow users to interact with their UI views like moving, rotating and zoom.
 */
public abstract class WindowHover extends RelativeLayout implements View.OnTouchListener {

  private static final String TAG = "WindowHover";

  /**
   * Next, we need to calculate the delta between the x and y position on the screen when
   * the user starts moving their finger to the x and y position when they stop moving their finger.
   * We do this by using the <strong>getRawX()</strong> and <strong>getRawY()</strong> methods
   * of the MotionEvent object.
   * Using the delta we will then update the x and y value of the custom view.
   */
  protected int absolutelyWindowLeft = -1, absolutelyWindowTop = -1;
  public HoverViewUpdater mHoverViewUpdater;
  public ControlViewUpdater mControlViewUpdater;

  public WindowHover(Context context) {
    super(context);
  }

  public WindowHover(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  enum State {
    IDLE, PREPARING_TRANSLATION, MOVING, PREPARING_ROTATION, ROTATING
  }

  /**
   * Both handlers share this one state. A drag on either view blocks a new gesture on the other,
   * because each ACTION_DOWN only acts from IDLE.
   */
  protected WindowHover.State mState = State.IDLE;

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    mHoverViewUpdater = getViewHoverUpdater();
    mControlViewUpdater = getControlViewUpdater();
    initViews();
    bindEvents();
  }

  public void initViews() {
    // Deferred with post so that the location is read after layout, when getLocationOnScreen has a
    // settled position.
    post(new Runnable() {
      @Override
      public void run() {
        // The -1 sentinel means the screen origin is captured only once, on the first posted run
        // after attach. Later moves of this layout on screen do not refresh it.
        if (absolutelyWindowLeft == -1 || absolutelyWindowTop == -1) {
          int[] location = new int[2];
          getLocationOnScreen(location);
          absolutelyWindowLeft = location[0];
          absolutelyWindowTop = location[1];
        }
      }
    });
  }

  public void bindEvents() {
    mHoverViewUpdater.getView().setOnTouchListener(this);
    mControlViewUpdater.getView().setOnTouchListener(this);
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // Views are matched by id, so the two views need different ids. If they are equal, the hover
    // handler takes every event.
    if (view.getId() == mHoverViewUpdater.getView().getId()) {
      return mHoverViewHandler.handleTouchEvent(event);
    } else if (view.getId() == mControlViewUpdater.getView().getId()) {
      return mControlViewHandler.handleTouchEvent(event);
    }
    return false;
  }

  /**
   * Built with this layout, so both exist before bindEvents attaches touch listeners.
   */
  private final HoverViewHandler mHoverViewHandler = new HoverViewHandler();

  private final ControlViewHandler mControlViewHandler = new ControlViewHandler();

  /**
   * This abstract class is a layer to communicate with the updatable view located inside {@link WindowHover}.
   * Extend it to easy use.
   */
  protected abstract class HoverViewUpdater {

    public abstract View getView();

    public abstract int[] getAbsoluteViewXY();

    public abstract int[] getViewXY();

    public abstract void setViewXY(int x, int y);

    public abstract int getViewWidth();

    public abstract int getViewHeight();

    public abstract void setScale(float scale);

    public abstract float getViewScale();
  }

  /**
   * This abstract class is a layer to communicate with the UI view which used to control the "updatable view".
   * Extend it to easy use.
   */
  protected abstract class ControlViewUpdater {

    public abstract View getView();

    public abstract float[] getDeltaToCenterRight();

    public abstract void rotateView(double deltaDegree);

    public abstract float getViewRotation();

    public abstract PointF getPivot();
  }

  public abstract HoverViewUpdater getViewHoverUpdater();

  public abstract ControlViewUpdater getControlViewUpdater();

  /**
   * Handle the touch event to move view.
   */
  class HoverViewHandler {
    private PointF mLastTouchPoint = new PointF();
    private static final float DRAG_TOLERANCE = 16;

    public HoverViewListener mHoverViewListener;

    /**
     * Return true if the touch event is handled
     */
    public boolean handleTouchEvent(MotionEvent event) {
      int customViewWidth = getWidth();
      int customViewHeight = getHeight();

      // Before layout this view has zero size, so the touch is left unhandled.
      if (customViewWidth == 0 || customViewHeight == 0) return false;

      // Touch position relative to this layout's captured screen origin, not to the touched view.
      int x = (int) (event.getRawX() - absolutelyWindowLeft);
      int y = (int) (event.getRawY() - absolutelyWindowTop);
      // Only down, move, up and cancel are handled. Any other action returns false and leaves the
      // state as it is.
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          if (mState == State.IDLE) {
            mLastTouchPoint.set(x, y);
            mState = State.PREPARING_TRANSLATION;
            if (null != mHoverViewListener) {
              mHoverViewListener.onPreparingTranslation();
            }
          }
          return true;
        case MotionEvent.ACTION_MOVE:
          // User is moving/dragging custom view across screen.
          if (mState == State.PREPARING_TRANSLATION || mState == State.MOVING) {
            float deltaX = x - mLastTouchPoint.x;
            float deltaY = y - mLastTouchPoint.y;

            // Still within the drag tolerance: keep the start point so the movement accumulates.
            if (Math.abs(deltaX) <= DRAG_TOLERANCE && Math.abs(deltaY) <= DRAG_TOLERANCE
                && mState == State.PREPARING_TRANSLATION) {
              return true;
            }

            int[] viewXY = mHoverViewUpdater.getViewXY();
            // Deltas are truncated to whole pixels when added to the view position.
            int newX = (int) (viewXY[0] + deltaX);
            int newY = (int) (viewXY[1] + deltaY);

            Log.d(TAG, "=================================================");
            Log.d(TAG, String.format("new position (%s, %s)", newX, newY));
            Log.d(TAG, String.format("mLastTouchPoint (%s, %s)", mLastTouchPoint.x, mLastTouchPoint.y));
            Log.d(TAG, String.format("current position (%s, %s)", viewXY[0], viewXY[1]));

            /*
            After we have added the new deltas we then set the x and y values of the custom view position,
            and the user can drag and drop the custom view around the screen.
             */

            if (viewXY[0] != newX || viewXY[1] != newY) {
              mHoverViewUpdater.setViewXY(newX, newY);

              // Current view is ready moving now.
              mState = State.MOVING;
              if (null != mHoverViewListener) {
                mHoverViewListener.onMoving();
              }
            }
          }
          // Reached after each applied move, so the next delta is measured from this event. Deltas
          // are per event, not from the gesture start.
          mLastTouchPoint.set(x, y);
          return true;
        case MotionEvent.ACTION_CANCEL:
          if (mState == State.PREPARING_TRANSLATION || mState == State.MOVING) {
            mState = State.IDLE;
          }
          return true;
        case MotionEvent.ACTION_UP:
          if (mState == State.PREPARING_TRANSLATION || mState == State.MOVING) {
            if (null != mHoverViewListener) {
              // Only a gesture that actually moved the view reports a release. One that stayed
              // within the tolerance reports a click.
              if (mState == State.MOVING) {
                mHoverViewListener.onRelease();
              } else {
                mHoverViewListener.onClicked();
              }
            }
            mState = State.IDLE;
          }
          return true;
      }
      return false;
    }
  }

  /**
   * Handle to rotate and scale views.
   */
  class ControlViewHandler {
    private final float MIN_DISTANCE_TO_UPDATE_ROTATING = 1;
    private float startRotation, startScale;
    private int mHoverViewWidth, mHoverViewHeight;
    private PointF startTouchPoint;
    private PointF currentPoint = new PointF();
    private PointF mPivotPoint = new PointF();

    ControlViewHandler() {
      this.startTouchPoint = new PointF();
    }

    /**
     * Return true if the touch event is handled
     */
    public boolean handleTouchEvent(MotionEvent event) {
      int customViewWidth = getWidth();
      int customViewHeight = getHeight();

      if (customViewWidth == 0 || customViewHeight == 0) return false;

      float[] deltaToViewCenterRight = mControlViewUpdater.getDeltaToCenterRight();
      // Shifts the touch so that it stands for the control view's centre-right point rather than
      // the finger position.
      int x = (int) (event.getRawX() - absolutelyWindowLeft - deltaToViewCenterRight[0]);
      int y = (int) (event.getRawY() - absolutelyWindowTop - deltaToViewCenterRight[1]);


      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          if (mState == State.IDLE) {
            startRotation = mControlViewUpdater.getViewRotation();
            startScale = mHoverViewUpdater.getViewScale();
            startTouchPoint.set(x, y);
            mHoverViewWidth = mHoverViewUpdater.getViewWidth();
            mHoverViewHeight = mHoverViewUpdater.getViewHeight();

            mState = State.PREPARING_ROTATION;
          }
          return true;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          mState = State.IDLE;
          // Any release or cancel resets the shared state, whatever the current state is.
          return false;
        case MotionEvent.ACTION_MOVE:
          if (mState == State.PREPARING_ROTATION || mState == State.ROTATING) {
            currentPoint.set(x, y);

            // To prevent many times calculation
            if (distance(startTouchPoint, currentPoint) > MIN_DISTANCE_TO_UPDATE_ROTATING) {

              // Calculate pivot
              updatePivot();

              double deltaDegree = computeDegree();

              // Relative to the start scale. With a start distance of 100, a current distance of
              // 150 and a start scale of 2, the delta is 0.5 * 2 = 1 and the new scale is 3.
              float deltaScale = computeDeltaScale() * startScale;

              mControlViewUpdater.rotateView(deltaDegree);

              // Calculate the hover view scale
              mHoverViewUpdater.setScale(startScale + deltaScale);
              Log.d(TAG, String.format(" deltaDegree %s, pivot(%s, %s), deltaScale %s", deltaDegree, mPivotPoint.x,
                  mPivotPoint.y, deltaScale));
            }
            // Set even below the threshold, so the state leaves PREPARING_ROTATION on the first
            // move.
            mState = State.ROTATING;
          }
          return true;
      }
      return false;
    }

    private void updatePivot() {
      // The pivot is fetched again on each update, so it follows the view as it changes.
      mPivotPoint = mControlViewUpdater.getPivot();
    }

    private float computeDeltaScale() {
      double startDistanceToPivot = distance(startTouchPoint, mPivotPoint);
      double currentDistanceToPivot = distance(currentPoint, mPivotPoint);

      return (float) ((currentDistanceToPivot - startDistanceToPivot) / startDistanceToPivot);
    }

    private double computeDegree() {
      // The swept angle around the pivot, from start point to current point, in the range (-360,
      // 360). Negative values are moved into [0, 360).
      double degree = Math.toDegrees((Math.atan2(currentPoint.y - mPivotPoint.y, currentPoint.x - mPivotPoint.x)
          - Math.atan2(startTouchPoint.y - mPivotPoint.y, startTouchPoint.x - mPivotPoint.x)));

      if (degree < 0) {
        degree += 360;
      }

      // The result is absolute: start rotation 30 plus a sweep of 90 gives 120. This absolute
      // angle is what rotateView receives.
      degree += startRotation;
      return degree;
    }
  }

  public double distance(PointF lhsPoint, PointF rhsPoint) {
    return Math.sqrt(Math.pow(lhsPoint.x - rhsPoint.x, 2) + Math.pow(lhsPoint.y - rhsPoint.y, 2));
  }

  /**
   * Interface for callbacks when a user clicks a view.
   */
  public interface HoverViewListener {
    /**
     * User is trying to drag the view.
     */
    void onPreparingTranslation();

    /**
     * User is moving around the view.
     */
    void onMoving();

    /**
     * User releases his finger, movement is done but user do not move his finger far enough to make this event is not
     * onMoving, it can be a click.
     */
    void onClicked();

    /**
     * User releases his finger.
     */
    void onRelease();

}

  public void setHoverViewListener(HoverViewListener hoverViewListener) {
    mHoverViewHandler.mHoverViewListener = hoverViewListener;
  }

}
