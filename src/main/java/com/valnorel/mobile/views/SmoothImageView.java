package com.valnorel.mobile.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Cover of the story introduction page. transformIn() grows the image from the place and size of
 * the tapped list cover (setOriginalInfo, screen coordinates) to the view's full bounds, while a
 * black backdrop fades in; transformOut() runs the same way back. The listener hears mode 1 when
 * the grow-in ends and mode 2 when the shrink-out ends.
 * <p>
 * The view is drawn normally, only scaled and moved on the canvas into the current rectangle, so
 * the last frame of transformIn matches the normal drawing with the view's scale type.
 */
public class SmoothImageView extends AppCompatImageView {

    public static final int STATE_TRANSFORM_IN = 1;
    public static final int STATE_TRANSFORM_OUT = 2;
    private static final long DURATION = 300;

    private int originalWidth;
    private int originalHeight;
    private int originalLocationX;
    private int originalLocationY;

    /** 0 = at the original rectangle, 1 = the full view. */
    private float progress = 1f;
    /** A transform asked for before the view was laid out; 0 when none is waiting. */
    private int pendingMode;
    private ValueAnimator animator;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    private TransformListener listener;

    private final RectF startRect = new RectF();
    private final int[] location = new int[2];
    private final Paint backgroundPaint = new Paint();

    public SmoothImageView(@NonNull Context context) {
        super(context);
        init();
    }

    public SmoothImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmoothImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Size and screen position of the view the transition starts from (and returns to). A size of 0
     * makes the image grow from the centre of this view instead.
     */
    public void setOriginalInfo(int width, int height, int locationX, int locationY) {
        originalWidth = width;
        originalHeight = height;
        originalLocationX = locationX;
        originalLocationY = locationY;
    }

    public void transformIn() {
        // The first frame already shows the image at the original place.
        progress = 0f;
        start(STATE_TRANSFORM_IN);
    }

    public void transformOut() {
        start(STATE_TRANSFORM_OUT);
    }

    /** True from a transform call until its end, including while it waits for the first layout. */
    public boolean isAnimating() {
        return pendingMode != 0 || (animator != null && animator.isStarted());
    }

    public void setOnTransformListener(TransformListener listener) {
        this.listener = listener;
    }

    private void start(int mode) {
        cancelAnimator();
        pendingMode = mode;
        invalidate();
        if (getWidth() > 0 && getHeight() > 0) {
            runPending();
        } else if (preDrawListener == null) {
            // Called from onCreate, before layout: start just before the first frame is drawn.
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    preDrawListener = null;
                    runPending();
                    return true;
                }
            };
            getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
    }

    private void runPending() {
        final int mode = pendingMode;
        if (mode == 0)
            return;
        pendingMode = 0;
        computeStartRect();
        final float to = mode == STATE_TRANSFORM_IN ? 1f : 0f;
        animator = ValueAnimator.ofFloat(progress, to);
        animator.setDuration((long) (DURATION * Math.abs(to - progress)));
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                progress = to;
                invalidate();
                if (listener != null)
                    listener.onTransformComplete(mode);
            }
        });
        animator.start();
    }

    /** The original rectangle in this view's own coordinates. */
    private void computeStartRect() {
        getLocationOnScreen(location);
        if (originalWidth <= 0 || originalHeight <= 0) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            startRect.set(cx, cy, cx, cy);
        } else {
            float left = originalLocationX - location[0];
            float top = originalLocationY - location[1];
            startRect.set(left, top, left + originalWidth, top + originalHeight);
        }
    }

    private void cancelAnimator() {
        if (animator != null) {
            // Listeners go first, so a cancelled run reports nothing.
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float p = progress;
        backgroundPaint.setAlpha((int) (255 * p));
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        if (p >= 1f || width == 0 || height == 0) {
            super.onDraw(canvas);
            return;
        }
        float left = startRect.left + (0 - startRect.left) * p;
        float top = startRect.top + (0 - startRect.top) * p;
        float right = startRect.right + (width - startRect.right) * p;
        float bottom = startRect.bottom + (height - startRect.bottom) * p;
        if (right - left <= 0 || bottom - top <= 0)
            return;
        int save = canvas.save();
        canvas.clipRect(left, top, right, bottom);
        canvas.translate(left, top);
        canvas.scale((right - left) / width, (bottom - top) / height);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimator();
        pendingMode = 0;
        if (preDrawListener != null) {
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            preDrawListener = null;
        }
        super.onDetachedFromWindow();
    }

    public interface TransformListener {
        /** @param mode 1 after transformIn, 2 after transformOut */
        void onTransformComplete(int mode);
    }
}
