/*
 * A RelativeLayout that turns touches into playback commands and shows a brief visual trace. Every
 * touch goes to a GestureDetector. A double tap sends "playpause" to MediaPlayerService, a
 * horizontal fling sends "back" or "next", and a single tap notifies the TapListener. Each of
 * these stores its touch points and redraws, so dispatchDraw marks the points in red over the
 * children. Each also posts a message that clears the points 100 ms later.
 */
package jp.co.melvovo.android.localplayer.fragment.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.ViewMediaController;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.util.LogUtil;

public class GestureDetectRelativeLayout extends RelativeLayout implements Handler.Callback {
    static final String TAG = GestureDetectRelativeLayout.class.getSimpleName();

    GestureDetector gestureDetector;
    ViewMediaController.TapListener tapListener;

    float[] touchPoints;
    private Paint paint;

    /**
     * Created in an instance initializer, before any constructor's init(), with this layout as its
     * callback.
     */
    Handler handler;
    {
        handler = new Handler(this);
    }

    public GestureDetectRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public GestureDetectRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GestureDetectRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(5);
        paint.setColor(Color.RED);
        gestureDetector = new GestureDetector(context, gestureListener);
        // Returning true consumes every event, so the detector gets the full stream it needs to
        // recognize flings and double taps.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Two values form one point, drawn as a radius-10 circle; four values form a line from the
        // fling's start to its end.
        if (touchPoints != null && touchPoints.length > 1) {
            if (touchPoints.length == 2) {
                canvas.drawCircle(touchPoints[0], touchPoints[1], 10, paint);
                canvas.drawPoints(touchPoints, paint);
            } else {
                canvas.drawLines(touchPoints, paint);
            }
        }
    }

    public void setOnTapListener(ViewMediaController.TapListener listener) {
        this.tapListener = listener;
    }

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            LogUtil.debug(TAG, "onDoubleTap");
            Intent intent = new Intent(getContext(), MediaPlayerService.class);
            intent.setAction("playpause");
            getContext().startService(intent);
            Toast.makeText(getContext(), R.string.ctrl_tooltip_playpause, Toast.LENGTH_SHORT).show();

            touchPoints = new float[]{e.getX(), e.getY()};
            invalidate();
            handler.sendEmptyMessageDelayed(0, 100);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            LogUtil.debug(TAG, "onDoubleTapEvent");
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            LogUtil.debug(TAG, "onScroll");

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            LogUtil.debug(TAG, "onDown");
            return super.onDown(e);
        }

        // tapListener is called without a check, so setOnTapListener must run before the first
        // tap.
        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            LogUtil.debug(TAG, "onSingleTapUp");

            touchPoints = new float[]{e.getX(), e.getY()};
            invalidate();
            handler.sendEmptyMessageDelayed(0, 100);

            tapListener.onTap();

            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            LogUtil.debug(TAG, "onLongPress");
            super.onLongPress(e);
        }

        // A fling is rejected when its vertical travel exceeds 250 px. Right-to-left travel over
        // 120 px at more than 100 px/s means back, and left-to-right means next: x from 500 to 300
        // at -800 px/s is back. Any exception is printed and the fling is reported unhandled.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            LogUtil.debug(TAG, "onFling");
            try {
                if (Math.abs(e1.getY() - e2.getY()) > 250)
                    return false;

                if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 100) {
                    Intent intent = new Intent(getContext(), MediaPlayerService.class);
                    intent.setAction("back");
                    getContext().startService(intent);
                    Toast.makeText(getContext(), R.string.ctrl_tooltip_back, Toast.LENGTH_SHORT).show();

                    touchPoints = new float[]{e1.getX(),e1.getY(),e2.getX(),e2.getY()};
                    invalidate();
                    handler.sendEmptyMessageDelayed(0, 100);
                    return true;
                } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 100) {
                    Intent intent = new Intent(getContext(), MediaPlayerService.class);
                    intent.setAction("next");
                    getContext().startService(intent);
                    Toast.makeText(getContext(), R.string.ctrl_tooltip_next, Toast.LENGTH_SHORT).show();

                    touchPoints = new float[]{e1.getX(),e1.getY(),e2.getX(),e2.getY()};
                    invalidate();
                    handler.sendEmptyMessageDelayed(0, 100);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        touchPoints = null;
        invalidate();
        return false;
    }
}
