/*
 * Hides a BottomNavigationView by sliding it down while content scrolls down and slides it back
 * when content scrolls up, reacting only to vertical nested scrolls.
 */
package com.zenrenor.mpatchandroidapp.record;

import android.support.design.widget.BottomNavigationView;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class BottomNavigationBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {

    public BottomNavigationBehavior() {
        super();
    }

    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        // This constructor lets CoordinatorLayout create the behavior when it is declared in a
        // layout XML.
        super(context,attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, BottomNavigationView child, View dependency) {
        return isFrameLayout(dependency);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View target, int dx, int dy, int[] consumed) {
        // The consumed array is left untouched, so the scrolling child still receives the full dy.
        slideBottomNavigation(child, dy);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View directTargetChild, View target, int nestedScrollAxes) {
        return isVerticalScroll(nestedScrollAxes);
    }

    public boolean isFrameLayout(View view) {
        return view instanceof FrameLayout;
    }

    public void slideBottomNavigation(BottomNavigationView child, int dy) {
        // Example: with a view height of 56 px, dy = 12 animates translationY to 56, shifting the
        // bar down by its whole height; dy = -5 animates it back to 0, and dy = 0 leaves it where
        // it is.
        if (dy < 0) {
            child.animate().translationY(0);
        } else if (dy > 0) {
            child.animate().translationY(child.getHeight());
        }
    }

    public boolean isVerticalScroll(int axis) {
        // Exact equality means a scroll reporting both axes at once is not accepted.
        return axis == ViewCompat.SCROLL_AXIS_VERTICAL;
    }
}
