/*
 * Draws and animates the tab selection indicator as a bar with rounded top corners along the
 * layout's bottom edge. animateTo prepares two 500 ms animators, one per edge, and seekAnimations
 * moves them to a given time. Each update copies both values into leftEdge and rightEdge and
 * invalidates a strip at the bottom, and draw paints the bar from those edges. The animators are
 * never started, so their position comes only from seekAnimations.
 */
package ai.alleno.covoid.utils;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class TabIndicatorDrawer implements CustomTabLayout.AnimatedIndicator, ValueAnimator.AnimatorUpdateListener {

    private CustomTabLayout tabLayout;

    private ValueAnimator leftAnimator;
    private ValueAnimator rightAnimator;
    private AccelerateInterpolator accelerateInterpolator;
    private DecelerateInterpolator decelerateInterpolator;
    private RectF indicatorRect;
    private Rect invalidateRect;
    private int indicatorPadding;
    private Paint paint;
    /**
     * Current edges in pixels; both start at the x of the tab selected at construction, so until
     * an update arrives the bar is only as wide as its padding and fixed margins.
     */
    private int leftEdge;
    private int rightEdge;

    public TabIndicatorDrawer(CustomTabLayout tabLayout) {
        this.tabLayout = tabLayout;
        this.leftAnimator = new ValueAnimator();
        this.leftAnimator.setDuration(500);
        this.leftAnimator.addUpdateListener(this);
        this.rightAnimator = new ValueAnimator();
        this.rightAnimator.setDuration(500);
        this.rightAnimator.addUpdateListener(this);
        this.accelerateInterpolator = new AccelerateInterpolator();
        this.decelerateInterpolator = new DecelerateInterpolator();
        this.indicatorRect = new RectF();
        this.invalidateRect = new Rect();
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        int left = (int) tabLayout.getTabX(tabLayout.getCurrentPosition());
        rightEdge = left;
        leftEdge = left;
    }

    @Override
    public void setIndicatorPadding(int indicatorPadding) {
        this.indicatorPadding = indicatorPadding;
    }

    @Override
    public void setIndicatorColor(int color) {
        this.paint.setColor(color);
    }

    @Override
    public void animateTo(int prevIndicatorLeftEdge, int prevIndicatorRightEdge, int leftEdge, int rightEdge, int newIndicatorLeftEdge, int newIndicatorRightEdge) {
        // Picks interpolators by direction: moving right, the left edge accelerates and the right
        // decelerates; moving left, the reverse.
        boolean movingRight = rightEdge - leftEdge >= 0;
        if (movingRight) {
            this.leftAnimator.setInterpolator(this.accelerateInterpolator);
            this.rightAnimator.setInterpolator(this.decelerateInterpolator);
        } else {
            this.leftAnimator.setInterpolator(this.decelerateInterpolator);
            this.rightAnimator.setInterpolator(this.accelerateInterpolator);
        }

        // Both animators cover the same range from leftEdge to rightEdge and differ only in
        // interpolation.
        this.leftAnimator.setIntValues(leftEdge, rightEdge);
        this.rightAnimator.setIntValues(leftEdge, rightEdge);
    }

    @Override
    public void seekAnimations(long millis) {
        // Each setCurrentPlayTime fires onAnimationUpdate, so one seek causes two updates, each
        // reading both animators.
        this.leftAnimator.setCurrentPlayTime(millis);
        this.rightAnimator.setCurrentPlayTime(millis);
    }

    @Override
    public void draw(Canvas canvas) {
        // With height 100 and padding 10, top is 95 and bottom 100, left is leftEdge minus 60 and
        // right is rightEdge plus 60.
        this.indicatorRect.top = (float) (this.tabLayout.getHeight() - (indicatorPadding - 5));
        this.indicatorRect.left = (float) (this.leftEdge - this.indicatorPadding - 50);
        this.indicatorRect.right = (float) (this.rightEdge + this.indicatorPadding + 50);
        this.indicatorRect.bottom = (float) this.tabLayout.getHeight();

        // Radius pairs for top-left, top-right, bottom-right and bottom-left: 60 on the top
        // corners, square bottom corners.
        float[] radius = {60, 60, 60, 60, 0, 0, 0, 0};
        Path path = new Path();
        path.addRoundRect(indicatorRect, radius, Path.Direction.CW);
        canvas.drawPath(path, this.paint);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        this.leftEdge = (Integer) this.leftAnimator.getAnimatedValue();
        this.rightEdge = (Integer) this.rightAnimator.getAnimatedValue();

        // With height 100 and padding 10, the invalidated strip spans y 90 to 100 and x from
        // leftEdge minus 10 to rightEdge plus 10.
        this.invalidateRect.top = this.tabLayout.getHeight() - this.indicatorPadding;
        this.invalidateRect.left = this.leftEdge - this.indicatorPadding;
        this.invalidateRect.right = this.rightEdge + this.indicatorPadding;
        this.invalidateRect.bottom = this.tabLayout.getHeight();
        this.tabLayout.invalidate(this.invalidateRect);
    }

    @Override
    public long getAnimationDuration() {
        return this.leftAnimator.getDuration();
    }
}
