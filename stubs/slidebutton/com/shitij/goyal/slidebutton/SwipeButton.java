// Stand-in for the slidebutton library (not served here): a labelled swipe-to-confirm control.
package com.shitij.goyal.slidebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its text label with a round thumb that follows a horizontal drag. Letting go after
 * dragging at least CONFIRM_FRACTION of the width confirms; letting go earlier cancels.
 */
public class SwipeButton extends TextView {
    public interface Swipe {
        void onButtonPress();

        void onSwipeCancel();

        void onSwipeConfirm();
    }

    private static final float CONFIRM_FRACTION = 0.8f;

    private final List<Swipe> callbacks = new ArrayList<>();
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float offset;

    public SwipeButton(Context context) {
        this(context, null);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        thumbPaint.setColor(0x44000000);
    }

    public void addOnSwipeCallback(Swipe callback) {
        callbacks.add(callback);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                offset = 0;
                for (Swipe callback : callbacks) callback.onButtonPress();
                return true;
            case MotionEvent.ACTION_MOVE:
                offset = Math.max(0, Math.min(event.getX() - downX, getWidth() - getHeight()));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                boolean confirmed = event.getX() - downX >= CONFIRM_FRACTION * getWidth();
                offset = 0;
                invalidate();
                for (Swipe callback : callbacks) {
                    if (confirmed) callback.onSwipeConfirm();
                    else callback.onSwipeCancel();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                invalidate();
                for (Swipe callback : callbacks) callback.onSwipeCancel();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() / 2f;
        canvas.drawCircle(offset + radius, radius, radius, thumbPaint);
    }
}
