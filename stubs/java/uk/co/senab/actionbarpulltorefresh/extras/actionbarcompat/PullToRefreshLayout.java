// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout: a FrameLayout that starts a refresh
// when a pullable child already scrolled to its top is pulled down by 96 dp.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    private boolean mAllChildrenArePullable;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private View mPulledView;
    private float mDownY;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(boolean allChildrenArePullable, OnRefreshListener listener) {
        mAllChildrenArePullable = allChildrenArePullable;
        mListener = listener;
    }

    /**
     * This only records the flag, which blocks new pulls until it is cleared; the library's layout
     * also shows or hides its refresh progress header.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Sees every event, even after a child disallows intercepting.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
            mPulledView = null;
            for (int i = getChildCount() - 1; i >= 0 && mAllChildrenArePullable; i--) {
                View child = getChildAt(i);
                if (event.getX() >= child.getLeft() && event.getX() < child.getRight()
                        && mDownY >= child.getTop() && mDownY < child.getBottom()) {
                    mPulledView = child;
                    break;
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && mPulledView != null) {
            float pull = event.getY() - mDownY;
            if (pull > 96 * getResources().getDisplayMetrics().density && !mRefreshing
                    && !ViewCompat.canScrollVertically(mPulledView, -1)) {
                View view = mPulledView;
                mPulledView = null;
                mRefreshing = true;
                if (mListener != null) {
                    mListener.onRefreshStarted(view);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
