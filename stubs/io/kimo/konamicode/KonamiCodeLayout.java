/*
 * Stand-in for io.kimo.konamicode (served on JitPack only, not to be had here): a layout that sees every
 * touch over its children, without taking any, and calls Callback.onFinish() after the swipes
 * up, up, down, down, left, right, left, right.
 */
package io.kimo.konamicode;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class KonamiCodeLayout extends FrameLayout
{
    public interface Callback
    {
        void onFinish();
    }

    private static final List<String> CODE = Arrays.asList("up", "up", "down", "down", "left", "right", "left", "right");

    private final Callback mCallback;
    private final LinkedList<String> mSwipes = new LinkedList<String>();
    private float mDownX;
    private float mDownY;

    public KonamiCodeLayout(Context context, Callback callback)
    {
        super(context);
        mCallback = callback;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP)
        {
            float dx = event.getX() - mDownX;
            float dy = event.getY() - mDownY;
            if (Math.max(Math.abs(dx), Math.abs(dy)) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
            {
                onSwipe(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? "right" : "left") : (dy > 0 ? "down" : "up"));
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Called only when no child took the touch: keeps the rest of the swipe coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return true;
    }

    private void onSwipe(String direction)
    {
        mSwipes.add(direction);
        if (mSwipes.size() > CODE.size())
        {
            mSwipes.removeFirst();
        }
        if (mSwipes.equals(CODE) && mCallback != null)
        {
            mSwipes.clear();
            mCallback.onFinish();
        }
    }
}
