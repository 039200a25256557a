/*
 * Stand-in for the Android support library's android.support.v7.widget.RecyclerView (not served by
 * Maven Central). A small working replacement: a vertical ScrollView holding one view per adapter
 * item. On setAdapter and on Adapter.notifyDataSetChanged() it asks the adapter for a view holder
 * per position (re-using the holder it already had there), binds it,
 * and lays the item views out in rows: one per row for a LinearLayoutManager, spanCount per row for
 * a GridLayoutManager. Item decorations' offsets become margins of the item views. Views are not
 * recycled while scrolling; every item has its own view.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    /** Holds the item views, in rows. */
    private final LinearLayout content;
    private final List<ItemDecoration> decorations = new ArrayList<ItemDecoration>();
    private final State state = new State();
    private List<ViewHolder> holders = new ArrayList<ViewHolder>();
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.content = new LinearLayout(context);
        this.content.setOrientation(LinearLayout.VERTICAL);
        addView(this.content, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerViews.remove(this);
        }
        this.adapter = adapter;
        for (ViewHolder holder : this.holders) {
            holder.position = NO_POSITION;
        }
        this.holders = new ArrayList<ViewHolder>();
        if (adapter != null) {
            adapter.recyclerViews.add(this);
        }
        rebuild();
    }

    public Adapter getAdapter() {
        return this.adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
        rebuild();
    }

    /** Kept for the callers; every item has its own view here, so it changes nothing. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void addItemDecoration(ItemDecoration decoration) {
        this.decorations.add(decoration);
        rebuild();
    }

    /** Creates or re-uses, binds and lays out one view holder per adapter position. */
    @SuppressWarnings("unchecked")
    void rebuild() {
        List<ViewHolder> old = this.holders;
        List<ViewHolder> next = new ArrayList<ViewHolder>();
        int count = (this.adapter == null || this.layoutManager == null) ? 0 : this.adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            ViewHolder holder = null;
            if (position < old.size()) {
                holder = old.get(position);
            } else {
                // The view type is always 0 here. The library passes getItemViewType(position),
                // which this Adapter lacks.
                holder = this.adapter.onCreateViewHolder(this, 0);
                holder.originalParams = holder.itemView.getLayoutParams();
            }
            holder.position = position;
            next.add(holder);
        }
        // Holders are kept by position: those past the new count are dropped
        for (int position = count; position < old.size(); position++) {
            old.get(position).position = NO_POSITION;
        }
        this.holders = next;

        this.content.removeAllViews();
        int columns = (this.layoutManager == null) ? 1 : this.layoutManager.spanCount();
        LinearLayout row = null;
        for (ViewHolder holder : next) {
            // Every item is bound on each rebuild, on screen or not; the library binds only the
            // items it lays out.
            this.adapter.onBindViewHolder(holder, holder.position);
            View itemView = holder.itemView;
            ViewParent parent = itemView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(itemView);
            }
            LinearLayout.LayoutParams params = itemParams(holder, columns > 1);
            if (columns > 1) {
                if (holder.position % columns == 0) {
                    row = new LinearLayout(getContext());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setWeightSum(columns);
                    this.content.addView(row, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                row.addView(itemView, params);
            } else {
                this.content.addView(itemView, params);
            }
        }
        requestLayout();
    }

    /** The item's own size and margins, plus the decorations' offsets; in a grid, one equal cell wide. */
    private LinearLayout.LayoutParams itemParams(ViewHolder holder, boolean gridCell) {
        ViewGroup.LayoutParams original = holder.originalParams;
        int width = (original == null) ? ViewGroup.LayoutParams.MATCH_PARENT : original.width;
        int height = (original == null) ? ViewGroup.LayoutParams.WRAP_CONTENT : original.height;
        LinearLayout.LayoutParams params = gridCell
                ? new LinearLayout.LayoutParams(0, height, 1f)
                : new LinearLayout.LayoutParams(width, height);
        if (original instanceof MarginLayoutParams) {
            MarginLayoutParams margins = (MarginLayoutParams) original;
            params.setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
        }
        Rect offsets = new Rect();
        for (ItemDecoration decoration : this.decorations) {
            offsets.set(0, 0, 0, 0);
            decoration.getItemOffsets(offsets, holder.itemView, this, this.state);
            params.leftMargin += offsets.left;
            params.topMargin += offsets.top;
            params.rightMargin += offsets.right;
            params.bottomMargin += offsets.bottom;
        }
        return params;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (this.layoutManager != null && this.layoutManager.pendingScrollPosition != NO_POSITION
                && this.adapter != null) {
            int position = this.layoutManager.pendingScrollPosition;
            this.layoutManager.pendingScrollPosition = NO_POSITION;
            if (position < this.holders.size()) {
                scrollTo(0, contentTop(this.holders.get(position).itemView));
            }
        }
    }

    /** The first position whose item view lies wholly inside this view's current height, or NO_POSITION. */
    int firstCompletelyVisiblePosition() {
        for (ViewHolder holder : this.holders) {
            int top = this.content.getTop() + contentTop(holder.itemView) - getScrollY();
            int bottom = top + holder.itemView.getHeight();
            if (top >= 0 && bottom <= getHeight()) {
                return holder.position;
            }
        }
        return NO_POSITION;
    }

    /** Top of an item view within the content (the item's row top added in a grid). */
    private int contentTop(View itemView) {
        int top = itemView.getTop();
        ViewParent parent = itemView.getParent();
        while (parent instanceof View && parent != this.content) {
            top += ((View) parent).getTop();
            parent = parent.getParent();
        }
        return top;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> recyclerViews = new ArrayList<RecyclerView>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Re-binds every item of the lists showing this adapter. */
        public final void notifyDataSetChanged() {
            for (RecyclerView recyclerView : new ArrayList<RecyclerView>(this.recyclerViews)) {
                // Rebuilds and binds at once; in the library the change takes effect only at the
                // next layout pass.
                recyclerView.rebuild();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        ViewGroup.LayoutParams originalParams;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The position this holder is bound to, or NO_POSITION when unbound. */
        public final int getAdapterPosition() {
            return this.position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
        /** Position to bring to the top at the next layout. */
        int pendingScrollPosition = NO_POSITION;

        /** Items per row. */
        int spanCount() {
            return 1;
        }
    }

    /** Passed to ItemDecoration.getItemOffsets; it carries nothing here. */
    public static class State {
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        }
    }
}
