/*
 * Stand-in for the Android support library's android.support.v7.widget.LinearLayoutManager (not
 * served by Maven Central): a vertical list, one item per row (see the RecyclerView stand-in).
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** The first item wholly on screen at the list's current scroll offset, or RecyclerView.NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        return (this.recyclerView == null) ? RecyclerView.NO_POSITION
                : this.recyclerView.firstCompletelyVisiblePosition();
    }

    /** Scrolls the list so that the item at this position is at its top, at the next layout. */
    public void scrollToPosition(int position) {
        // Unlike the library, this always puts the item at the top.
        this.pendingScrollPosition = position;
        if (this.recyclerView != null) {
            this.recyclerView.requestLayout();
        }
    }
}
