/*
 * Tracks two busy flags, refreshing and loadingMore; each is set on the main thread by a gesture
 * or a scroll and cleared only by its finish method, which is what stops duplicate listener calls.
 * Pull-down runs through the touch path: onInterceptTouchEvent watches the child's gestures and
 * takes over once a downward drag starts at the top, then onTouchEvent moves the child by
 * translationY and feeds the header spinner its progress. Load-more runs through an
 * OnScrollListener installed on the child list during layout. The header and footer spinners are
 * created lazily, added once, and skipped when looking up the content view.
 */
package com.valnorel.mobile.pullrefresh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Container around a list (homeview wraps homelistview) that adds pull-down refresh and load-more.
 * <ul>
 * <li>Pull-down (setRefresh): dragging down while the list cannot scroll up moves the list; letting
 * go past a threshold calls {@link MaterialRefreshListener#onRefresh} and keeps a spinner shown
 * until {@link #finishRefresh()}.</li>
 * <li>Load-more (setLoadMore): when the child AbsListView shows its last item, calls
 * {@link MaterialRefreshListener#onRefreshLoadMore} once, and not again until
 * {@link #finishRefreshLoadMore()}.</li>
 * </ul>
 * Both finish methods may be called from any thread; they call {@link MaterialRefreshListener#onfinish()}
 * when they end a refresh or load-more that was running. Progress is shown by small spinners that
 * implement {@link MaterialHeadListener}.
 */
public class MaterialRefreshLayout extends FrameLayout {

    /**
     * Milliseconds for each animated move of the list, both the snap back to 0 and the settle at
     * headHeight when a refresh starts.
     */
    private static final long BACK_DURATION = 200;

    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = false;
    private boolean refreshing;
    /**
     * refreshing and loadingMore are touched only on the main thread: touch and scroll callbacks
     * run there, and the finish methods go through runOnMain.
     */
    private boolean loadingMore;
    private MaterialRefreshListener listener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    /** How far the list follows the finger, and the drag that triggers a refresh. */
    private final float headHeight;
    /**
     * Cap on the list's offset while dragging; because the offset is half the finger travel, it is
     * reached after 240dp of movement.
     */
    private final float maxPull;

    private Spinner header;
    private Spinner footer;
    /**
     * The list that already carries the scroll listener, so each layout pass does not install it
     * again.
     */
    private AbsListView hookedList;

    private float downY;
    private boolean dragging;
    /**
     * Pull progress from 0 to 1, kept from the last MOVE so the UP or CANCEL branch knows how far
     * the pull got.
     */
    private float fraction;

    public MaterialRefreshLayout(Context context) {
        this(context, null);
    }

    public MaterialRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // With offset = drag / 2, a finger drag of 128dp reaches headHeight and so fraction 1.
        headHeight = dp(64);
        maxPull = dp(120);
    }

    // ---- what HomeFragment calls ----

    public void setRefresh(boolean enabled) {
        refreshEnabled = enabled;
    }

    public void setLoadMore(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    public void setMaterialRefreshListener(MaterialRefreshListener listener) {
        this.listener = listener;
    }

    public void finishRefresh() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // With no refresh running this does nothing, so a late or repeated finish neither
                // animates nor calls onfinish twice.
                if (!refreshing)
                    return;
                refreshing = false;
                moveContent(0, true);
                header().onComlete(MaterialRefreshLayout.this);
                if (listener != null)
                    listener.onfinish();
            }
        });
    }

    public void finishRefreshLoadMore() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!loadingMore)
                    return;
                // Load-more never moves the list, so ending it only hides the footer spinner.
                loadingMore = false;
                footer().onComlete(MaterialRefreshLayout.this);
                if (listener != null)
                    listener.onfinish();
            }
        });
    }

    /**
     * The spinners are added after the inflated list, so they are drawn above it. Adding them here
     * also keeps addView out of the layout pass (the list reports scrolls while it lays out).
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        header();
        footer();
    }

    // ---- load-more: a scroll listener on the child list ----

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View content = content();
        // Runs on every layout; the identity test hooks again only when the content is a different
        // AbsListView. setOnScrollListener replaces any scroll listener set on that list
        // elsewhere.
        if (content instanceof AbsListView && content != hookedList) {
            hookedList = (AbsListView) content;
            hookedList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Example: 20 items with first visible 15 and 5 visible gives 15 + 5 >= 20,
                    // and the call fires only if the last row also fits fully. loadingMore blocks
                    // repeat calls while the list stays at its end, and refreshing keeps load-more
                    // out of a running pull refresh.
                    if (loadMoreEnabled && !loadingMore && !refreshing && totalItemCount > 0
                            && firstVisibleItem + visibleItemCount >= totalItemCount && lastRowShown(view)) {
                        loadingMore = true;
                        footer().onRefreshing(MaterialRefreshLayout.this);
                        if (listener != null)
                            listener.onRefreshLoadMore(MaterialRefreshLayout.this);
                    }
                }
            });
        }
    }

    /**
     * A partly clipped last row does not count: with height 1000 and paddingBottom 20, a last
     * child ending at 990 fails and one ending at 980 passes.
     */
    private static boolean lastRowShown(AbsListView list) {
        int count = list.getChildCount();
        if (count == 0)
            return false;
        View last = list.getChildAt(count - 1);
        return last.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }

    // ---- pull-down refresh ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a refresh runs the list scrolls normally and a second pull cannot start.
        if (!refreshEnabled || refreshing || content() == null)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move beyond the slop, with the list unable to scroll further up,
                // starts a pull; returning true takes the rest of the gesture from the child,
                // which then gets ACTION_CANCEL.
                if (ev.getY() - downY > touchSlop && !content().canScrollVertically(-1)) {
                    dragging = true;
                    // Measuring restarts here so the list does not jump by the slop distance on
                    // the first move.
                    downY = ev.getY();
                    header().onBegin(this);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging)
            return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                float dy = Math.max(0, ev.getY() - downY);
                float offset = Math.min(dy / 2, maxPull);
                // Example with headHeight 64dp: 100dp of drag gives offset 50 and fraction about
                // 0.78; 300dp gives 150, capped at 120, and fraction 1. Moving back above the
                // start clamps dy to 0.
                fraction = Math.min(1f, offset / headHeight);
                moveContent(offset, false);
                header().onPull(this, fraction);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                header().onRelease(this, fraction);
                // A cancelled gesture never starts a refresh, even past the threshold.
                if (fraction >= 1f && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    refreshing = true;
                    // The list stays lowered by headHeight to leave room for the header spinner
                    // until finishRefresh moves it back.
                    moveContent(headHeight, true);
                    header().onRefreshing(this);
                    if (listener != null)
                        listener.onRefresh(this);
                } else {
                    moveContent(0, true);
                    header().onComlete(this);
                }
                fraction = 0f;
                return true;
            default:
                // While pulling, other actions such as a second finger are consumed so the child
                // does not see them.
                return true;
        }
    }

    // ---- helpers ----

    /** The wrapped list: the first child that is not one of the spinners. */
    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer)
                return child;
        }
        return null;
    }

    private void moveContent(float offset, boolean animate) {
        View content = content();
        if (content == null)
            return;
        if (animate) {
            content.animate().translationY(offset).setDuration(BACK_DURATION).start();
        } else {
            // Cancels any running snap-back first, so it cannot overwrite the position that
            // follows the finger.
            content.animate().cancel();
            content.setTranslationY(offset);
        }
    }

    /**
     * Created and added on first use only; later calls return the same view.
     */
    private Spinner header() {
        if (header == null) {
            header = new Spinner(getContext());
            LayoutParams lp = new LayoutParams((int) dp(36), (int) dp(36),
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            lp.topMargin = (int) dp(14);
            addView(header, lp);
        }
        return header;
    }

    private Spinner footer() {
        if (footer == null) {
            footer = new Spinner(getContext());
            LayoutParams lp = new LayoutParams((int) dp(32), (int) dp(32),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            lp.bottomMargin = (int) dp(8);
            addView(footer, lp);
        }
        return footer;
    }

    private void runOnMain(Runnable r) {
        // On the main thread the work runs at once, so the flags change before the caller
        // continues; from other threads it runs later on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            mainHandler.post(r);
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** A small progress circle, shown while pulling, refreshing or loading more. */
    private static final class Spinner extends ProgressBar implements MaterialHeadListener {

        Spinner(Context context) {
            super(context);
            setIndeterminate(true);
            // Hidden until a pull begins or loading starts.
            setVisibility(GONE);
        }

        @Override
        public void onBegin(MaterialRefreshLayout materialRefreshLayout) {
            // Starts fully transparent and fades in through onPull as the drag nears the
            // threshold.
            setAlpha(0f);
            setVisibility(VISIBLE);
        }

        @Override
        public void onRefreshing(MaterialRefreshLayout materialRefreshLayout) {
            setAlpha(1f);
            setVisibility(VISIBLE);
        }

        @Override
        public void onPull(MaterialRefreshLayout materialRefreshLayout, float fraction) {
            setAlpha(fraction);
        }

        @Override
        public void onRelease(MaterialRefreshLayout materialRefreshLayout, float fraction) {
            // Keeps the alpha at release; onRefreshing then makes it opaque, or onComlete hides
            // it.
            setAlpha(fraction);
        }

        @Override
        public void onComlete(MaterialRefreshLayout materialRefreshLayout) {
            setVisibility(GONE);
        }
    }
}
