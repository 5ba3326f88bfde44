package com.mivorio.dev137436.app222581;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Item decoration that draws the list divider only between the items whose view holders ask for it,
 * and adds padding next to those dividers and at both edges of the list.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Drawn between items and measured for offsets; read from the theme's listDivider attribute.
     */
    private Drawable divider;
    /**
     * Never assigned here, so it stays false: view holders that don't implement DividerVisibility
     * get no divider.
     */
    private boolean defaultShowDivider;
    private boolean includeFirstItem;
    private int edgePadding;
    private int dividerPadding;
    private int orientation;
    private static final int VERTICAL = LinearLayoutManager.VERTICAL;
    private static final int HORIZONTAL = LinearLayoutManager.HORIZONTAL;

    /**
     * Only VERTICAL and HORIZONTAL are accepted. Both paddings start at the material_padding
     * dimension.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attributeSet, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attributeSet, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != VERTICAL && orientation != HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        includeFirstItem = true; // The leading edge padding goes to item 1 rather than item 0
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = dividerPadding;
    }

    /**
     * Determines if we should draw a divider for the view.  View holders that do not implement
     * {@link DividerVisibility} use the default setting.
     *
     * @param view   The view to check to see if we should draw a divider.
     * @param parent The RecyclerView we are drawing the dividers for.
     * @return A boolean value indicating if the divider should be drawn for the view.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof DividerVisibility) {
            return ((DividerVisibility) viewHolder).shouldShowDivider();
        } else {
            return defaultShowDivider;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Adapter positions decide edge padding and divider space, so the result does not depend
        // on which children are on screen.
        int position = parent.getChildLayoutPosition(view);
        int childCount = parent.getAdapter().getItemCount();

        int topOffset = 0;
        int bottomOffset = 0;
        // The leading edge padding goes on position 1 when includeFirstItem is set, otherwise on
        // position 0. The trailing edge padding goes on the last position. Because of the else-if,
        // a position that is both gets only the leading padding. With 5 items: item 1 gets
        // leading, item 4 gets trailing.
        if (position == (includeFirstItem ? 1 : 0)) {
            topOffset = edgePadding;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            bottomOffset = edgePadding;
        }

        // Position 0 never reserves divider space. Otherwise the space is divider size, plus
        // dividerPadding, plus any leading edge padding. Example: a 2px divider and 16px paddings
        // give item 1 a leading offset of 2+16+16=34.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            topOffset += dividerPadding;
            if (orientation == VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + topOffset, 0, bottomOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + topOffset, 0, bottomOffset, 0);
            }
        } else {
            if (orientation == VERTICAL) {
                outRect.set(0, topOffset, 0, bottomOffset);
            } else {
                outRect.set(topOffset, 0, bottomOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        final int dividerHeight = divider.getIntrinsicHeight();
        // The loop skips child 0 and asks every later visible child whether it wants a divider;
        // shouldDrawDivider also sets which children reserve space in getItemOffsets.
        for (int i = 1; i < childCount; i++) { // Start at index **1** since we don't need a divider above the first element
            final View child = parent.getChildAt(i);
            if (shouldDrawDivider(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Starts at the outer edge of the child's margin and follows its translation, so
                // the divider moves with animating items. The +0.5f rounds to the nearest pixel.
                final int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                final int bottom = top + dividerHeight;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        final int dividerWidth = divider.getIntrinsicWidth();
        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (shouldDrawDivider(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                final int right = left + dividerWidth;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Interface for a {@link android.support.v7.widget.RecyclerView.ViewHolder} to implement if they would
     * like to hide dividers between items.
     */
    public interface DividerVisibility {
        /**
         * Return whether the item of the view holder should have a divider drawn before it.
         *
         * @return true if a divider should be drawn for the item.
         */
        public boolean shouldShowDivider();
    }
}
