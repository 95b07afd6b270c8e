/*
 * Draws a circular loading indicator into an offscreen bitmap that this ImageView shows. Once
 * measuring gives a positive size, init sets the stroke width, builds the bitmap, canvas and
 * paints, paints a gradient disc with an hourglass on it, and starts an endless one-second
 * animation. On each frame the inner animation repaints the ring band with the disc gradient, then
 * draws an arc that grows on one pass and shrinks on the next. Cancelling the loop, as dismiss
 * does, runs its end listener, which clears the ring and plays a short fade-and-grow exit that
 * hides the view. The view and the inner animation share the canvas, bitmap, oval, evenRepeat and
 * arcStartAngle.
 */
package de.syvino.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class MapleLoadingIndicator extends ImageView {

    /**
     * Bounds of the ring, filled in by initPaint. The inset of half a stroke, plus 1, plus 1.2
     * strokes keeps the ring inside the background disc.
     */
    private RectF oval;
    private IndicatorAnimation animation;
    /**
     * Wraps the current bitmap. The disc, the hourglass and every ring frame are drawn through it,
     * including from the inner animation.
     */
    private Canvas canvas;
    private Bitmap bitmap;
    private AnimationSet stopAnimation;
    private Context context;
    private final int DEFAULT_COLOR = Color.parseColor("#d7dce1");

    private Paint hourglassPaint;
    private Paint circlePaint;
    private Paint eraseCirclePaint;

    private int height;
    private int width;

    /**
     * Flipped on each repeat of the loop, so consecutive one-second passes alternate between
     * growing and shrinking the arc.
     */
    private boolean evenRepeat = false;
    /**
     * Carries over across frames and repeats, and init does not reset it, so the ring keeps
     * turning from where it was.
     */
    private float arcStartAngle = 0;

    /**
     * Side length of the square bitmap, taken from the measured width only.
     */
    private int viewSize = 0;
    private int strokeWidth = 0;

    private int color = DEFAULT_COLOR;

    public MapleLoadingIndicator(Context context) {
        super(context);
        this.context = context;
    }

    public MapleLoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MapleLoadingIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Needs both measured sides to be positive. Until then nothing is allocated and no animation
     * starts.
     */
    private void init() {
        if (width > 0 && height > 0) {
            // Height is only checked here, so a view that is not square still gets a
            // width-by-width bitmap.
            viewSize = width;

            setStrokeWidth();
            // The indicator is display-only and takes no clicks or focus.
            setClickable(false);
            setFocusable(false);

            initPaint();
            drawHourGlass();

            initAnimation();
        }

    }

    private void initAnimation() {

        // Exit effect: over 250 ms it fades from opaque to clear while scaling from 1x to 2x
        // around the view's centre.
        stopAnimation = new AnimationSet(context, null);
        stopAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The image is detached before its bitmap is recycled, so the view no longer draws
                // from it.
                setImageBitmap(null);
                bitmap.recycle();
                setVisibility(View.INVISIBLE);
            }
        });

        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(250);
        stopAnimation.addAnimation(alphaAnimation);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(250);
        stopAnimation.addAnimation(scaleAnimation);

        // The main loop. It runs 1000 ms per pass with an accelerate-decelerate curve and repeats
        // endlessly until cancelled.
        animation = new IndicatorAnimation();
        animation.setDuration(1000);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                evenRepeat = !evenRepeat;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The ring band is repainted with the disc gradient first, so the exit effect
                // shows only the disc and the hourglass.
                canvas.drawArc(oval, 0, 360, false, eraseCirclePaint);
                startAnimation(stopAnimation);
            }
        });
        startAnimation(animation);
    }


    private void initPaint() {
        bitmap = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        setImageBitmap(bitmap);

        // Example: with viewSize 200 and strokeWidth 12, topLeft is 6+1+14 = 21 and bottomRight is
        // 200−6−1−14 = 179, giving a 158-pixel ring.
        int topLeft = strokeWidth / 2 + 1 + (int) (strokeWidth * 1.2);
        int bottomRight = viewSize - strokeWidth / 2 - 1 - (int) (strokeWidth * 1.2);
        oval = new RectF(topLeft, topLeft, bottomRight, bottomRight);

        hourglassPaint = new Paint() {{
            setColor(color);
            setAntiAlias(true);
            setStyle(Paint.Style.FILL);
        }};

        circlePaint = new Paint() {{
            setColor(color);
            setAntiAlias(true);
            setStyle(Paint.Style.STROKE);
            setStrokeWidth(strokeWidth);
        }};

        // Same vertical gradient as the background disc, so stroking with it repaints disc colour
        // over the ring.
        Shader shader = new LinearGradient(0, 0, 0, viewSize, Color.parseColor("#002d21"), Color.parseColor("#005e4d"), Shader.TileMode.CLAMP);

        eraseCirclePaint = new Paint() {{
            setAntiAlias(false);
            setStyle(Paint.Style.STROKE);
            // Four pixels wider than the ring stroke, and without anti-aliasing, so each pass
            // fully covers the previous arc's edges.
            setStrokeWidth(strokeWidth + 4);

        }};
        eraseCirclePaint.setShader(shader);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Rebuilds only when the measured size changes. Repeated measure passes with the same size
        // keep the running animation and bitmap.
        if (getMeasuredWidth() != width || getMeasuredHeight() != height) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();
            init();
        }
    }

    public void setStrokeWidth() {
        // Stroke is 6.2% of the side, truncated. For example, 200 × 0.062 = 12.4 gives 12.
        strokeWidth = (int) (viewSize * 0.062F);
    }

    /**
     * Builds one path of two closed subpaths in a fixed design space, scales it to the bitmap,
     * then paints the disc and fills the path.
     */
    private void drawHourGlass() {
        Path bezierPath = new Path();
        bezierPath.moveTo(94.57f, 19.02f);													//sand top connect hourglass
        bezierPath.cubicTo(94.57f, 19.02f, 94.51f, 18.89f, 94.41f, 18.69f);		//sand top

        bezierPath.quadTo(55.85f, 48.93f, 15.63f, 96.72f);						//sand small

        bezierPath.cubicTo(15.63f, 96.72f, 13.24f, 96.19f, 11.37f, 98.77f);		//sand stain 1
        bezierPath.cubicTo(7.56f, 104.00f, 9.26f, 113.78f, 12.30f, 117.29f);
        bezierPath.cubicTo(15.34f, 120.81f, 19.57f, 124.10f, 24.03f, 122.45f);
        bezierPath.cubicTo(28.48f, 120.81f, 28.48f, 113.54f, 26.14f, 106.75f);
        bezierPath.quadTo(23.80f, 99.95f, 18.05f, 97.07f);					//end sand stain 1


        bezierPath.cubicTo(48.57f, 60.40f, 85.46f, 30.23f, 97.81f, 20.50f);		//sand large
        bezierPath.quadTo(97.38f, 20.05f, 97.09f, 19.73f);						//sand top
        bezierPath.cubicTo(97.09f, 19.73f, 96.19f, 18.51f, 95.67f, 18.51f);		//sand top
        bezierPath.cubicTo(95.63f, 18.51f, 95.59f, 18.52f, 95.55f, 18.53f);
        bezierPath.quadTo(95.07f, 18.77f, 94.57f, 19.02f);						//sand top connect hourglass
        bezierPath.close();													//sand

        bezierPath.moveTo(143.5f, 199.04f);

        bezierPath.lineTo(186.76f, 199.04f);             										//sand bottom connect hourglass
        bezierPath.cubicTo(187.42f, 192.04f, 188.02f, 182.47f, 187.62f, 172.83f);   //sand bottom
        bezierPath.quadTo(186.84f, 154.40f, 183.35f, 142.58f);						//sand bottom
        bezierPath.cubicTo(183.35f, 142.58f, 183.35f, 142.15f, 182.88f, 141.65f);		//sand bottom

        bezierPath.cubicTo(185.59f, 139.42f, 190.68f, 134.85f, 191.11f, 131.72f);	//sand bottom
        bezierPath.quadTo(191.69f, 127.46f, 189.17f, 121.44f);						//sand bottom
        bezierPath.cubicTo(189.17f, 121.44f, 191.89f, 114.07f, 186.07f, 103.60f);		//sand bottom
        bezierPath.cubicTo(180.26f, 93.12f, 174.43f, 79.94f, 174.24f, 78.00f);		//sand bottom
        bezierPath.cubicTo(174.04f, 76.06f, 174.43f, 62.29f, 174.64f, 60.94f);		//sand bottom
        bezierPath.quadTo(174.82f, 59.58f, 176.56f, 55.50f);						//sand bottom

        bezierPath.cubicTo(174.77f, 54.59f, 173.13f, 53.88f, 171.63f, 53.31f);		//sand bottom
        bezierPath.cubicTo(168.56f, 48.08f, 164.85f, 43.48f, 160.93f, 39.49f);		//sand bottom
        bezierPath.cubicTo(162.55f, 37.58f, 163.72f, 35.31f, 164.41f, 32.84f);		//sand bottom

        bezierPath.quadTo(165.74f, 28.15f, 164.06f, 27.31f);

        bezierPath.cubicTo(164.06f, 27.31f, 157.81f, 26.46f, 151.20f, 27.07f);		//sand bottom
        bezierPath.cubicTo(151.20f, 27.07f, 146.51f, 21.30f, 142.42f, 18.53f);		//sand bottom
        bezierPath.cubicTo(138.94f, 16.19f, 131.49f, 16.70f, 127.77f, 17.57f);		//sand bottom
        bezierPath.cubicTo(126.86f, 17.10f, 125.95f, 16.56f, 125.34f, 16.01f);		//sand bottom
        bezierPath.quadTo(123.78f, 14.57f, 121.38f, 13.36f);						//sand bottom
        bezierPath.cubicTo(121.38f, 13.36f, 121.38f, 11.68f, 120.42f, 9.03f);		//sand bottom
        bezierPath.cubicTo(119.46f, 6.39f, 118.13f, 4.11f, 116.93f, 3.51f);			//sand bottom
        bezierPath.cubicTo(115.82f, 2.94f, 114.81f, 2.29f, 113.52f, 2.29f);			//sand bottom
        bezierPath.cubicTo(113.42f, 2.29f, 113.31f, 2.29f, 113.20f, 2.30f);			//sand bottom
        bezierPath.quadTo(111.76f, 2.42f, 109.83f, 4.59f);						//sand bottom
        bezierPath.cubicTo(109.83f, 4.59f, 108.88f, 4.11f, 107.31f, 3.98f);			//sand bottom
        bezierPath.cubicTo(105.75f, 3.86f, 105.27f, 4.23f, 104.43f, 4.71f);			//sand bottom
        bezierPath.cubicTo(103.58f, 5.19f, 102.02f, 5.31f, 101.06f, 5.91f);			//sand bottom

        bezierPath.quadTo(100.10f, 6.50f, 100.10f, 8.31f);						//sand bottom

        bezierPath.cubicTo(100.10f, 8.31f, 99.02f, 8.67f, 98.17f, 9.15f);		//sand bottom

        bezierPath.quadTo(97.33f, 9.64f, 96.37f, 11.68f);							//sand bottom
        bezierPath.cubicTo(96.37f, 11.68f, 95.89f, 12.16f, 94.93f, 12.77f);			//sand bottom

        bezierPath.cubicTo(93.96f, 13.36f, 93.25f, 14.09f, 93.37f, 15.53f);			//sand bottom

        bezierPath.cubicTo(93.45f, 16.62f, 94.10f, 18.06f, 94.41f, 18.69f);			//sand bottom connect hour glass

        bezierPath.cubicTo(96.19f, 17.28f, 97.98f, 15.92f, 99.76f, 14.60f);		//sand square sub
        bezierPath.cubicTo(99.76f, 14.60f, 103.27f, 15.54f, 102.10f, 17.18f);	//sand square sub
        bezierPath.cubicTo(102.10f, 17.18f, 100.55f, 18.35f, 97.81f, 20.50f);	//sand square sub

        bezierPath.cubicTo(98.88f, 21.59f, 100.87f, 23.49f, 101.90f, 23.58f);	//sand square sub

        bezierPath.cubicTo(103.34f, 23.70f, 104.18f, 23.10f, 106.83f, 22.99f);	//sand square sub
        bezierPath.quadTo(109.48f, 22.87f, 111.95f, 22.58f);					//sand square sub
        bezierPath.cubicTo(111.95f, 22.58f, 113.82f, 24.21f, 114.05f, 25.15f);	//sand square sub
        bezierPath.cubicTo(114.19f, 25.68f, 114.98f, 29.79f, 115.57f, 34.67f);	//sand square sub
        bezierPath.cubicTo(115.20f, 37.65f, 115.59f, 40.41f, 116.21f, 42.57f);	//sand square sub
        bezierPath.cubicTo(116.23f, 43.86f, 116.23f, 45.11f, 116.17f, 46.25f);	//sand square sub
        bezierPath.quadTo(115.69f, 53.99f, 114.99f, 60.08f);					//sand square sub
        bezierPath.cubicTo(114.72f, 60.55f, 114.40f, 60.96f, 114.08f, 61.32f);	//sand square sub

        bezierPath.cubicTo(112.91f, 61.93f, 111.84f, 62.50f, 111.21f, 62.87f);	//sand square sub
        bezierPath.quadTo(109.27f, 64.04f, 109.66f, 64.81f);					//sand square sub
        bezierPath.cubicTo(104.33f, 69.55f, 104.04f, 75.87f, 105.40f, 81.69f);	//sand square sub face

        bezierPath.cubicTo(106.75f, 87.50f, 117.80f, 96.81f, 125.56f, 104.76f);	//sand square sub face
        bezierPath.cubicTo(133.32f, 112.71f, 137.00f, 129.20f, 138.55f, 134.44f);	//sand square sub face
        bezierPath.cubicTo(139.59f, 137.89f, 141.95f, 140.40f, 143.44f, 141.72f);	//sand square sub face

        bezierPath.cubicTo(142.91f, 142.01f, 142.49f, 142.44f, 142.05f, 143.16f);	//sand square sub
        bezierPath.cubicTo(141.07f, 144.71f, 137.20f, 170.70f, 137.58f, 172.24f);	//sand square sub
        bezierPath.quadTo(137.98f, 173.80f, 139.14f, 177.10f);					//sand square sub
        bezierPath.cubicTo(139.14f, 177.10f, 138.36f, 180.01f, 140.50f, 182.33f);	//sand square sub
        bezierPath.quadTo(142.64f, 184.66f, 145.74f, 187.57f);					//sand square sub

        bezierPath.lineTo(143.5f, 199.04f); //sand bottom connect hour glass
        bezierPath.close();

        // Scale bezierPath to size of View
        Matrix m = new Matrix();
        // The design box is 400 by 400, and FILL maps it onto the bitmap. For viewSize 200 the
        // scale is 0.5, so the first point (94.57, 19.02) lands at ((94.57+80)·0.5,
        // (19.02+92)·0.5) = (87.29, 55.51).
        RectF drawableRect = new RectF(-80, -92, 320, 308);
        RectF viewRect = new RectF(0, 0, viewSize, viewSize);
        // A matrix of its own, so the view's draw matrix stays as the scale type set it.
        m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.FILL);
        bezierPath.transform(m);

        Shader shader = new LinearGradient(0, 0, 0, viewSize, Color.parseColor("#002d21"), Color.parseColor("#005e4d"), Shader.TileMode.CLAMP);

        Paint backgroundPaint = new Paint() {{
            setAntiAlias(true);
            setStyle(Paint.Style.FILL);

        }};
        backgroundPaint.setShader(shader);

        // Radius is one pixel short of half the side, so the anti-aliased edge stays inside the
        // bitmap.
        canvas.drawCircle(viewSize / 2, viewSize / 2, viewSize / 2 - 1, backgroundPaint);
        // Filled after the disc so the hourglass sits on top of it.
        canvas.drawPath(bezierPath, hourglassPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        destroy();
    }

    /**
     * Stops the loop and detaches the image before recycling the bitmap, so the view no longer
     * draws from it.
     */
    private void destroy() {
        if (animation != null) {
            animation.cancel();
        }
        setImageBitmap(null);
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Only cancels the loop. The loop's end listener then erases the ring and plays the exit
     * effect, which hides the view.
     */
    public void dismiss() {
        if (animation != null) {
            animation.cancel();
        }
    }


    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Log.d("STATUS", "onVisibilityChanged " + visibility);
        // This callback also fires when an ancestor's visibility changes. Only changes to this
        // view itself tear down or rebuild.
        if (changedView.equals(this)) {
            if (visibility == View.GONE || visibility == View.INVISIBLE) {
                destroy();
            } else {
                // Becoming visible rebuilds the bitmap and restarts the loop, as long as a
                // positive size has already been measured.
                init();
            }
        }
    }


    /**
     * Converts density-independent pixels to pixels with the display metrics of the stored
     * context.
     */
    private float dipToPixels(float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }


    /**
     * Drives the ring by drawing into the shared canvas from each animation step. It adds no
     * transform of its own.
     */
    public class IndicatorAnimation extends Animation {

        public IndicatorAnimation() {
            setInterpolator(new AccelerateDecelerateInterpolator());
            setRepeatCount(Animation.INFINITE);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Frames are drawn only while the view is VISIBLE.
            if (getVisibility() == View.VISIBLE) {
                // The % applies to 1.5 × interpolatedTime, which is at most 1.5, so each frame
                // moves the start angle forward by 0 to 1.5 degrees.
                arcStartAngle += 1.5 * interpolatedTime % 360;
                // Repaints the whole ring band with the disc gradient before drawing this frame's
                // arc.
                canvas.drawArc(oval, 0, 360, false, eraseCirclePaint);
                float sweepAngle = interpolatedTime * 360;

                // Example at interpolatedTime 0.25, so the sweep is 90. On a growing pass the arc
                // runs 90 degrees from the start angle. On a shrinking pass it starts 90 degrees
                // further on and runs the remaining 270, so its tail chases its head.
                if (evenRepeat) {
                    canvas.drawArc(oval, arcStartAngle + sweepAngle, 360 - sweepAngle, false, circlePaint);
                } else {
                    canvas.drawArc(oval, arcStartAngle, sweepAngle, false, circlePaint);
                }
            }
        }
    }

}
