/*
 * Adds spacing and dividers between RecyclerView items laid out in one vertical or horizontal
 * line. getItemOffsets reserves a gap before each item after position 0 whose holder allows a
 * divider, plus an edge offset at the leading and last items, and onDraw paints the divider into
 * the end of that gap nearest the item. Both methods skip position 0 and ask shouldDivide, so the
 * reserved space and the drawn dividers line up. The drawable, orientation and sizes are set in
 * the constructor and only read afterwards.
 */
package com.dranorex.fnddjtare;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**************************************************************************************************/
/**************************************************************************************************/

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{
    // ---------------------------------------------------------------------------------------------

    private Drawable divider;
    private int orientation;
    /**
     * Answer for view holders that do not implement Selectable; nothing in this class assigns it,
     * so it stays false and those items get no divider.
     */
    private boolean showDividerByDefault;
    private boolean leadingDividerEnabled;
    /**
     * Space reserved before each divided item on top of the divider's thickness; onDraw puts the
     * divider against the item, so this space lies between the divider and the previous item.
     */
    private int padding;
    private int edgeOffset;

    // ---------------------------------------------------------------------------------------------
    // Interface.
    // ---------------------------------------------------------------------------------------------

    public interface Selectable { boolean isDividerEnabled(); }

    // ---------------------------------------------------------------------------------------------
    // Constructors.
    // ---------------------------------------------------------------------------------------------

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
    {
        // Index 0 of the TypedArray is the single listDivider attribute requested, and the array
        // is recycled once the drawable is taken.
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        this.divider = ta.getDrawable(0);
        ta.recycle();
        // Because only the two LinearLayout constants get past here, both methods can treat any
        // non-vertical orientation as horizontal.
        if ((orientation != LinearLayout.HORIZONTAL) && (orientation != LinearLayout.VERTICAL))
            throw new IllegalArgumentException("invalid orientation");
        this.orientation = orientation;
        // When set, the leading edge offset is applied to position 1 instead of position 0.
        this.leadingDividerEnabled = true;
        // The material_padding dimension in whole pixels serves both as the gap before each
        // divider and as the starting edge offset.
        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgeOffset = this.padding;
    }

    // ---------------------------------------------------------------------------------------------
    // Auxiliary Member Function.
    // ---------------------------------------------------------------------------------------------

    private boolean shouldDivide(View view, RecyclerView parent)
    {
        // Holders implementing Selectable decide per item; every other holder falls back to
        // showDividerByDefault.
        RecyclerView.ViewHolder vH = parent.getChildViewHolder(view);
        return ((vH instanceof Selectable) ? ((Selectable)vH).isDividerEnabled() : this.showDividerByDefault);
    }

    // ---------------------------------------------------------------------------------------------
    // Overriden Interface Methods.
    // ---------------------------------------------------------------------------------------------

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // With an empty adapter lastPosition is -1.
        int position = parent.getChildLayoutPosition(view), lastPosition = parent.getAdapter().getItemCount() -1;
        int firstPosition = 0;
        int spaceLeft = 0, spaceRight = 0, spaceTop = 0, spaceBottom = 0;
        // Only one edge case applies: if the leading position is also the last, as in a two-item
        // list with leadingDividerEnabled, that item gets the leading offset and no trailing one.
        if (position == (leadingDividerEnabled ? 1 : 0))
        {
            spaceTop = this.edgeOffset;
        }
        else if (position == lastPosition)
            spaceBottom = this.edgeOffset;
        // In horizontal orientation the leading and trailing offsets are applied on the x axis.
        if ((position > firstPosition) && shouldDivide(view, parent))
        {
            // Example with padding 16 and a 2-pixel divider: a middle item gets top 0 + 16 + 2 =
            // 18, the leading item at position 1 gets 16 + 16 + 2 = 34, and the last item gets 18
            // above and 16 below.
            if (this.orientation == LinearLayout.VERTICAL)
            {
                outRect.set(spaceLeft, spaceTop + this.padding + this.divider.getIntrinsicHeight(), spaceRight, spaceBottom);
            }
            else
            {
                // Uses the divider's width instead of its height, matching the thickness onDraw
                // uses for horizontal dividers.
                outRect.set(spaceTop + this.padding + this.divider.getIntrinsicWidth(), spaceLeft, spaceBottom, spaceRight);
            }
        }
        else
        {
            // Position 0 and items whose holder turns the divider off get only their edge offsets,
            // so position 0 with leadingDividerEnabled gets all zeros unless it is also the last
            // item.
            if (this.orientation == LinearLayout.VERTICAL)
                outRect.set(spaceLeft, spaceTop, spaceRight, spaceBottom);
            else
                outRect.set(spaceTop, spaceLeft, spaceBottom, spaceRight);
        }
    }
    /**
     * Draws before the item views, one divider per attached child that passes the same position >
     * 0 and shouldDivide test used in getItemOffsets.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        if (this.orientation == LinearLayout.VERTICAL)
        {
            // The divider spans the list's width inside its left and right padding.
            int start      = parent.getPaddingLeft();
            int end        = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int length     = this.divider.getIntrinsicHeight();
            for (int i = 0; i < childCount; i += 1)
            {
                // i counts attached children, not adapter positions, so after scrolling, child 0
                // can be any item. Only the item at position 0 has no divider above it.
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDivide(child, parent))
                {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    // Adding 0.5 before the int cast rounds the translation, so the divider
                    // follows an item while it is animated.
                    int translationY = (int)(child.getTranslationY() + 0.5f);
                    // Measured from the margin edge, so the divider does not shift when an item
                    // has a top margin, and drawn in the gap that getItemOffsets leaves above it.
                    int top = child.getTop() - params.topMargin + translationY - length;
                    // Example: a child at top 100 with no margin or translation and a 2-pixel
                    // divider gets bounds 98 to 100, the last pixels of the gap reserved above it.
                    this.divider.setBounds(start, top, end, top + length);
                    this.divider.draw(c);
                }
            }
        }
        else
        {
            int top        = parent.getPaddingTop();
            int bottom     = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int length     = this.divider.getIntrinsicWidth();
            // Only the item at position 0 has no divider before it.
            for (int i = 0; i < childCount; i += 1)
            {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDivide(child, parent))
                {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    int translationX = (int)(child.getTranslationX() + 0.5f);
                    // Mirrors the vertical case on the x axis, ending the divider at the child's
                    // left margin edge.
                    int left = child.getLeft() - params.leftMargin + translationX - length;
                    this.divider.setBounds(left, top, left + length, bottom);
                    this.divider.draw(c);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

}

/**************************************************************************************************/
/**************************************************************************************************/
