/*
 * Gives every RecyclerView cell the same pixel margin on all four sides.
 */
package com.calvilin.masterketawaayam;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A small space on every side of each grid cell. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public GridSpacingDecoration(Context context) {
        // 2 dp in pixels, rounded: at density 2.75 this is 5.5, so 6; neighbouring cells end up
        // twice that apart.
        this.spacing = Math.round(2 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
