/*
 * Stand-in for the Android support library's android.support.v7.widget.GridLayoutManager (not
 * served by Maven Central): a vertical grid of spanCount equal columns (see the RecyclerView stand-in).
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // Below 1 becomes 1; the library throws instead.
        this.spanCount = Math.max(1, spanCount);
    }

    @Override
    int spanCount() {
        return this.spanCount;
    }
}
