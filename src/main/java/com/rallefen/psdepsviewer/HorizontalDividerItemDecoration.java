/*
 * Draws a horizontal divider below each attached child of a RecyclerView, spanning the width
 * inside the parent's left and right padding; onDrawOver paints after the items, so dividers sit
 * on top of them.
 */
package com.rallefen.psdepsviewer;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public HorizontalDividerItemDecoration(Drawable divider) {

        // mutate gives this decoration its own drawable state, so changes to it do not reach other
        // drawables loaded from the same resource.
        this.divider = divider.mutate();

    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int dividerLeft = parent.getPaddingLeft();
        int dividerRight = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Example: a child ending at 200 with bottomMargin 8 and a 2 pixel divider gets bounds
            // from 208 to 210.
            int dividerTop = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerTop + divider.getIntrinsicHeight();

            divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            divider.draw(c);
        }
    }

}
