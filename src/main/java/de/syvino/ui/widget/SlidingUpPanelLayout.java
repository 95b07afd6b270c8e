package de.syvino.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The served sliding panel with a settable shadow, a top inset for the expanded panel and a
 * collapsed state query. The panel is the second child.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    private Drawable mShadowDrawable;
    private int mPanelInsetTop = 0;

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Drawn 4 dp high right above the panel's top edge.
     */
    public void setShadowDrawable(Drawable drawable) {
        mShadowDrawable = drawable;
        invalidate();
    }

    /**
     * The expanded panel stops this many pixels below the top of the layout.
     */
    public void setPanelInsetTop(int insetTop) {
        mPanelInsetTop = insetTop;
        requestLayout();
    }

    public boolean isCollapsed() {
        return !isExpanded() && !isAnchored();
    }

    /**
     * The served hidePane does nothing before the first measure; this also hides a panel that
     * was not laid out yet.
     */
    @Override
    public void hidePane() {
        if (getChildCount() > 1) {
            getChildAt(1).setVisibility(View.GONE);
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mPanelInsetTop > 0 && isPaneVisible()) {
            View panel = getChildAt(1);
            int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - mPanelInsetTop;
            panel.measure(MeasureSpec.makeMeasureSpec(panel.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(height, getPanelHeight()), MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mShadowDrawable != null && isPaneVisible()) {
            View panel = getChildAt(1);
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    getResources().getDisplayMetrics());
            mShadowDrawable.setBounds(panel.getLeft(), panel.getTop() - height, panel.getRight(), panel.getTop());
            mShadowDrawable.draw(canvas);
        }
    }
}
