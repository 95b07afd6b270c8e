/*
 * Loads a remote image into an ImageView through a Thumbor server, using Picasso, at a size that
 * fits the view. getImage reads the server base URL from resources. If the view's tree observer is
 * usable, it waits for the first pre-draw pass, when the view has been measured, and then builds a
 * URL for the measured size with createThumborUrl. Otherwise it builds the URL with no view. Both
 * paths turn off Picasso's fade and show a silver placeholder while loading.
 */
package de.syvino.aux;

import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.pollexor.Thumbor;
import com.squareup.pollexor.ThumborUrlBuilder;

import de.syvino.R;

public class ThumborHelper {
    /**
     * Passed as the key to Thumbor.create for every URL built here.
     */
    private static final String THUMBOR_KEY = "THUMBOR_SECRET_KEY";

    public static void getImage(final Picasso picasso, final ImageView imageView,
                                final String imageUrl) {
        final String thumborUrl = imageView.getContext().getString(R.string.thumbor_url);

        final ViewTreeObserver vto = imageView.getViewTreeObserver();
        if (vto == null || !vto.isAlive()) {
            Log.d("ThumborHelper", "could not get ImageView size. requesting image in original size");

            picasso.load(createThumborUrl(thumborUrl, null, imageUrl))
                    .noFade()
                    .placeholder(R.color.aux_silver)
                    .into(imageView);
        } else {
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // View is now measurable
                    ViewTreeObserver vto = imageView.getViewTreeObserver();
                    // The listener removes itself before loading, so the image is requested on the
                    // first pre-draw only and not on every later redraw.
                    vto.removeOnPreDrawListener(this);

                    picasso.load(createThumborUrl(thumborUrl, imageView, imageUrl))
                            .noFade()
                            .placeholder(R.color.aux_silver)
                            .into(imageView);

                    // Returning true lets the current draw pass go ahead.
                    return true;
                }
            });
        }
    }

    public static String createThumborUrl(final String thumborUrl, final ImageView imageView, final String imageUrl) {
        Point size = null;
        if (imageView != null) {
            size = new Point(imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
        } else {
            // With no view, both dimensions are Integer.MIN_VALUE, which pollexor's builder treats
            // as keeping the original size. This matches the log message in getImage.
            size = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }

        int quality;

        // Quality is 45 on API level 14 (Ice Cream Sandwich) and above, and 75 on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            quality = 45;
        } else {
            quality = 75;
        }

        Thumbor thumbor = Thumbor.create(thumborUrl, THUMBOR_KEY);
        ThumborUrlBuilder thumborUrlBuilder = thumbor.buildImage(imageUrl)
                .resize(size.x, size.y)
                .smart()
                .filter(ThumborUrlBuilder.quality(quality));

        return thumborUrlBuilder.toUrl();
    }
}
