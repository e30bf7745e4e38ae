/*
 * Stand-in for com.utopiaprogramming.android.widget.VerticalSeekBar, a third-party widget that no
 * package registry here serves. Written for this project from how its layouts and HomeActivity
 * use it: a SeekBar that is drawn and dragged vertically, 0 at the bottom and the maximum at the
 * top, with the constructors that layout inflation calls.
 */
package com.utopiaprogramming.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // lays the rotated track out again, so that the thumb moves to the new value
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            setPressed(true);
            if (listener != null) {
                listener.onStartTrackingTouch(this);
            }
            setProgress(progressAt(event.getY()));
            break;
        case MotionEvent.ACTION_MOVE:
            setProgress(progressAt(event.getY()));
            break;
        case MotionEvent.ACTION_UP:
            setProgress(progressAt(event.getY()));
            // falls through: the touch ends
        case MotionEvent.ACTION_CANCEL:
            setPressed(false);
            if (listener != null) {
                listener.onStopTrackingTouch(this);
            }
            break;
        }
        return true;
    }

    private int progressAt(float y) {
        int height = Math.max(getHeight(), 1);
        int progress = Math.round(getMax() * (height - y) / height);
        return Math.max(0, Math.min(getMax(), progress));
    }
}
