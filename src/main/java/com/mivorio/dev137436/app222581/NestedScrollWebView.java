/*
 * A WebView that acts as a nested scrolling child, so a parent can scroll before and after it
 * during vertical touch drags. Every NestedScrollingChild method forwards to a
 * NestedScrollingChildHelper built in the constructors. onTouchEvent starts a touch-type nested
 * scroll on DOWN and offers each MOVE delta to the parent before and after the page takes its
 * share. It stops the nested scroll on UP, CANCEL or pointer changes. Window shifts made by the
 * parent are tracked, so events handed to the WebView keep steady coordinates.
 */
package com.mivorio.dev137436.app222581;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    
    private NestedScrollingChildHelper nestedHelper;
    private int lastTouchY;
    /**
     * Total window shift the parent has reported since the last DOWN; it is added to each copied
     * event so its y stays where the finger was before the view moved.
     */
    private int nestedOffsetY;
    

    /**
     * Output arrays reused on every MOVE; index 1 carries the vertical value the helper fills in.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    
    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
                
        setupNestedScrolling();
    }
    
    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    
        setupNestedScrolling();
    }

    /**
     * Must run in each constructor, because every nested scrolling override dereferences
     * nestedHelper.
     */
    private void setupNestedScrolling()
    {
        nestedHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling( float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling( velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling( float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling( velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll( int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll( int dxConsumed, int dyConsumed, int dxUnconsumed,
        int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // The touch type, matching startNestedScroll and stopNestedScroll below.
        return nestedHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent( MotionEvent event) {
        // This copy, not the caller's event, is shifted and handed to the WebView during MOVE and
        // when the gesture ends.
        MotionEvent vtev = MotionEvent.obtain(event);
        boolean response;
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        final int y = (int) event.getY();
        vtev.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                startNestedScroll( ViewCompat.SCROLL_AXIS_VERTICAL);
                response = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive deltaY means the finger moved up, so content should scroll down; for
                // example, lastTouchY 300 and y 280 give 20.
                int deltaY = lastTouchY - y;
                if (dispatchNestedPreScroll( 0, deltaY, scrollConsumed, scrollOffset)) {
                    // The parent takes its share first: if it consumes 8 of 20, the page is left
                    // with 12.
                    deltaY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                // Subtracting the parent's shift keeps the next delta relative to the moved view,
                // so the view moving under the finger does not count as a drag.
                lastTouchY = y - scrollOffset[1];
                // Clamps only at the top: with scrollY 5 and deltaY -12, the page consumes -5 and
                // the remaining -7 goes to the parent as unconsumed.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll( 0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastTouchY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // The WebView receives the shifted copy, not the original event.
                response = super.onTouchEvent(vtev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                response =  super.onTouchEvent(vtev);
                break;
            default:
                // Any other action is kept from the WebView and reported as unhandled.
                response = false;
                break;
        }
        // The copy from obtain is recycled here; no case returns early, so every action reaches
        // this line.
        vtev.recycle();
        return response;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll( int axes) {
        return nestedHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
