/*
 * Checks the app's custom views one by one inside a plain activity, using native graphics so
 * drawing produces real pixels. Attributes come from Robolectric's attribute set builder and
 * private state is read through ReflectionHelpers. drawn measures, lays out and renders a view at
 * an exact size so that single pixels can be asserted.
 */
package com.mivorio.dev137436.app222581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Exact measure specs force the given size whatever the view's own layout params.
     */
    private static Bitmap drawn(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void slidingPanelReadsItsDurationAndHidesWhenTheFadeEnds() {
        // The duration attribute must reach the private animationDuration field as 750.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "750").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        assertEquals(750, (int) ReflectionHelpers.getField(panel, "animationDuration"));
        // The fade's end listener is called with null, since only its effect on visibility is
        // checked.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintableImageViewTintsItsImageWithTheTintAttribute() {
        // Drawing white through a red tint gives pure red at the centre pixel.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        view.setImageDrawable(new ColorDrawable(Color.WHITE));
        assertEquals(Color.RED, drawn(view, 10, 10).getPixel(5, 5));
    }

    @Test
    public void scrimInsetsLayoutsPaintTheScrimOverTheInsetsOnly() {
        // #ff0000ff is opaque blue in ARGB.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000ff").build();
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs)};
        for (ViewGroup layout : layouts) {
            // fitSystemWindows is protected, so it is called reflectively: a top inset of 10 and a
            // bottom inset of 5 on a 40-pixel view make rows 0 to 9 and 35 to 39 the inset bands.
            ReflectionHelpers.callInstanceMethod(layout, "fitSystemWindows",
                    ReflectionHelpers.ClassParameter.from(Rect.class, new Rect(0, 10, 0, 5)));
            // The layout must have turned drawing on, or no scrim would be painted.
            assertFalse(layout.willNotDraw());
            Bitmap bitmap = drawn(layout, 40, 40);
            // Row 2 lies in the top band and row 37 in the bottom band, while row 20, between
            // them, stays unpainted.
            assertEquals(Color.BLUE, bitmap.getPixel(20, 2));
            assertEquals(Color.BLUE, bitmap.getPixel(20, 37));
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(20, 20));
        }
    }

    @Test
    public void scrollingTextViewKeepsItsTextScrollingWithoutFocus() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Now playing").build();
        ScrollingTextView view = new ScrollingTextView(activity, attrs);
        assertEquals("Now playing", view.getText().toString());
        // Losing window focus still leaves the view reporting itself focused, so its text keeps
        // scrolling.
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    @Test
    public void maxTextureSizeLayoutStopsDrawingAfterItsFirstDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.orientation, "vertical").build());
        // Drawing is on before the first draw and off after it.
        assertFalse(layout.willNotDraw());
        drawn(layout, 10, 10);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void nestedScrollWebViewScrollsWithItsNestedParentDuringATouch() {
        // A 400-pixel web view inside a 100-pixel NestedScrollView, scrolled to 100, leaves room
        // to scroll both ways.
        NestedScrollView parent = new NestedScrollView(activity);
        NestedScrollWebView webView = new NestedScrollWebView(activity, Robolectric.buildAttributeSet().build());
        FrameLayout page = new FrameLayout(activity);
        page.addView(webView, new ViewGroup.LayoutParams(100, 400));
        parent.addView(page);
        activity.setContentView(parent, new ViewGroup.LayoutParams(100, 100));
        // Idling lets the attach and layout of the new content run before the scroll.
        shadowOf(Looper.getMainLooper()).idle();
        parent.scrollTo(0, 100);
        assertTrue(webView.isNestedScrollingEnabled());
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN at y 50 starts a nested scroll with the parent.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 50, 0));
        assertTrue(webView.hasNestedScrollingParent());
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, 80, 0));
        // Dragging down from 50 to 80 is a 30-pixel scroll toward the top, which the parent takes:
        // 100 minus 30 gives 70.
        assertEquals(70, parent.getScrollY());
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, 90, 0);
        webView.onTouchEvent(move);
        assertEquals("the caller's event is left as it was", 90f, move.getY(), 0f);
        // ACTION_UP ends the nested scroll, detaching the parent.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 50, 0));
        assertFalse(webView.hasNestedScrollingParent());
    }

    /**
     * A row holder that answers the decoration's question from a flag fixed when it is created.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibility {
        final boolean divider;

        Holder(View view, boolean divider) {
            super(view);
            this.divider = divider;
        }

        @Override
        public boolean shouldShowDivider() {
            return divider;
        }
    }

    @Test
    public void selectiveDividerGivesSpaceOnlyToItemsThatAskForADivider() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
                return new Holder(row, viewType == 1);
            }

            @Override
            public int getItemViewType(int position) {
                // Only position 2 gets type 0 and so no divider; rows 0, 1 and 3 ask for one.
                return position == 2 ? 0 : 1;
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Four rows of 10 pixels in a 400-pixel list, so all four are laid out as children
                // 0 to 3.
                return 4;
            }
        });
        // Built with a null attribute set; the expected sizes below take the divider from the
        // theme's listDivider.
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(decoration);
        // Drawn once so the rows exist as children before their offsets are asked for.
        drawn(list, 100, 400);
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        int dividerHeight = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect[] offsets = new Rect[4];
        for (int i = 0; i < 4; i++) {
            offsets[i] = new Rect();
            // The RecyclerView state is passed as null.
            decoration.getItemOffsets(offsets[i], list.getChildAt(i), list, null);
        }
        // The first row gets no space though it asks; a middle row that asks gets the divider plus
        // padding on both sides above it; row 2 gets nothing; the last row gets the divider plus
        // one padding above and one padding below. With a 2-pixel divider and 16-pixel padding,
        // row 1's top would be 34, and row 3 would get 18 above and 16 below.
        assertEquals(new Rect(0, 0, 0, 0), offsets[0]);
        assertEquals(new Rect(0, dividerHeight + 2 * padding, 0, 0), offsets[1]);
        assertEquals(new Rect(0, 0, 0, 0), offsets[2]);
        assertEquals(new Rect(0, dividerHeight + padding, 0, padding), offsets[3]);
    }

    @Test
    public void delayedAnimationStarterSkipsGoneViews() {
        FrameLayout shown = new FrameLayout(activity);
        FrameLayout gone = new FrameLayout(activity);
        gone.setVisibility(View.GONE);
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        new DelayedAnimationStarter(shown, animation).run();
        new DelayedAnimationStarter(gone, animation).run();
        assertSame(animation, shown.getAnimation());
        assertNull(gone.getAnimation());
    }
}
