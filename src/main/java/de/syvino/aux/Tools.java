package de.syvino.aux;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.squareup.picasso.Picasso;

import de.syvino.R;

/**
 * Small helpers shared by the screens: unit conversion, screen and action bar sizes, the one
 * Picasso instance and activity starts that grow out of the tapped view.
 */
public class Tools {

    public static int dipToPixels(Context context, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    public static float pixelsToDip(Context context, int pixels) {
        return pixels / context.getResources().getDisplayMetrics().density;
    }

    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * The theme's action bar height in pixels, 0 when the theme has none.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Picasso.with keeps one instance for the whole app, so its memory cache is shared.
     */
    public static Picasso getPicasso(Context context) {
        return Picasso.with(context);
    }

    /**
     * Starts the activity scaling up from the bounds of the given view.
     */
    public static void startActivityWithAnimation(Activity activity, View view, Intent intent) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0,
                view.getWidth(), view.getHeight());
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
