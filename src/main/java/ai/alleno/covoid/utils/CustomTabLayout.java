/*
 * Replaces TabLayout's indicator with an AnimatedIndicator, here a TabIndicatorDrawer built in the
 * constructor. Once setupWithViewPager has attached the page listener, each scroll callback sets
 * an animation from the current tab's centre to the next tab's centre and seeks it by the scroll
 * offset. Selection only records the position. draw paints the indicator after the tabs, so the
 * indicator's current state is what appears on screen.
 */
package ai.alleno.covoid.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ai.alleno.covoid.R;

/**
 * A TabLayout whose selected-tab indicator is drawn by an AnimatedIndicator, which the pager's
 * scrolling drives from one tab's centre to the next.
 */
public class CustomTabLayout extends TabLayout {

    public interface AnimatedIndicator {
        void setIndicatorPadding(int indicatorPadding);

        void setIndicatorColor(int color);

        void animateTo(int prevIndicatorLeftEdge, int prevIndicatorRightEdge, int leftEdge, int rightEdge,
                       int newIndicatorLeftEdge, int newIndicatorRightEdge);

        void seekAnimations(long millis);

        void draw(Canvas canvas);

        long getAnimationDuration();
    }

    private int currentPosition;
    private final AnimatedIndicator indicator;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int from = (int) getTabX(position);
            int to = (int) getTabX(position + 1);
            // The six edges collapse to two points, so the move runs between the centres of
            // position and position + 1. On the last tab the next centre is 0 through getTabX, but
            // the pager then reports an offset of 0, so the seek stays at the start.
            indicator.animateTo(from, from, from, to, to, to);
            // Scroll offset is mapped to animation time: with a 300 ms duration, an offset of 0.5
            // seeks to 150 ms.
            indicator.seekAnimations((long) (positionOffset * indicator.getAnimationDuration()));
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
        }
    };

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // TabLayout's own indicator is hidden; the animated one takes its place.
        setSelectedTabIndicatorHeight(0);
        indicator = new TabIndicatorDrawer(this);
        // 8 dp in pixels; at a density of 2.0 this is 16.
        indicator.setIndicatorPadding((int) (8 * getResources().getDisplayMetrics().density));
        indicator.setIndicatorColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    @Override
    public void setupWithViewPager(@Nullable ViewPager viewPager) {
        super.setupWithViewPager(viewPager);
        if (viewPager != null) {
            // Only a non-null pager gets the listener, and the indicator follows scrolling only
            // through this override.
            viewPager.addOnPageChangeListener(pageListener);
        }
    }

    /**
     * The horizontal centre of the tab at this position, or 0 when there is no such tab.
     */
    public float getTabX(int position) {
        // The tab views are read as children of the layout's first child. For a tab at x 100 with
        // width 80, the centre is 140.
        View tab = ((ViewGroup) getChildAt(0)).getChildAt(position);
        return tab == null ? 0 : tab.getX() + tab.getWidth() / 2f;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super.draw so the indicator paints over the tabs.
        super.draw(canvas);
        indicator.draw(canvas);
    }
}
