/*
 * ImageView subclass with no behaviour of its own: its three constructors only hand their
 * arguments to ImageView, so it draws and measures exactly like one.
 */
package de.syvino.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView of the news cards.
 */
public class OptimizedImageView extends ImageView {

    public OptimizedImageView(Context context) {
        super(context);
    }

    public OptimizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OptimizedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
