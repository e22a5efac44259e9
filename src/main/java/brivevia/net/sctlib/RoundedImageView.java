/*
 * Draws its drawable as a round badge: a white ring with a drop shadow, a coloured disc inside it,
 * and the icon centred on top. onMeasure fixes a square size, and onDraw derives the ring and disc
 * diameters from it. On every draw, scaleDrawableIcon rescales the drawable's bitmap so its
 * shorter side matches a 50 dp target, and nothing is drawn until that bitmap exists.
 * setBackgroundColor recolours the disc rather than the view background.
 */
package brivevia.net.sctlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

class RoundedImageView extends ImageView {

    private int backgroundColor = DEFAULT_COLOR;
    private static final int DEFAULT_COLOR = Color.BLUE;
    private static final int DEFAULT_SIZE = 100;
    private int size = 0;
    private int bitmapSize = 0;
    private static final String TAG = "RoundedImageView";
    private Paint background = new Paint();
    private Paint ring;
    private Paint shadow;
    private RectF rectF;
    private Rect rect;

    private Bitmap icon;


    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The paints, shadow and layer type are set once here and reused on every draw.
     */
    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        background.setFlags(Paint.ANTI_ALIAS_FLAG);
        background.setColor(getBackgroundColor());

        ring = new Paint();
        ring.setFlags(Paint.ANTI_ALIAS_FLAG);
        ring.setColor(Color.WHITE);

        shadow = new Paint();
        shadow.setFlags(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(Color.parseColor("#50727272"));

        rectF = new RectF();
        bitmapSize = Utils.dpToPx(50);
        rect = new Rect();

        ring.setShadowLayer(1, 2, 5, 0x50000000);
        // On many Android versions setShadowLayer on shapes other than text needs software
        // rendering, hence the software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, ring);
    }


    /**
     * Needs a laid-out view and a BitmapDrawable. It copies the bitmap and scales it so its
     * shorter side equals bitmapSize while keeping the aspect ratio.
     */
    private void scaleDrawableIcon() {
        Drawable d = getDrawable();
        if (d != null && getWidth() != 0 && getHeight() != 0) {
            Bitmap drawableBitmap = ((BitmapDrawable) d).getBitmap();
            if (drawableBitmap != null) {
                Bitmap bmp = drawableBitmap.copy(Bitmap.Config.ARGB_8888, true);

                if (bmp.getWidth() == bitmapSize && bmp.getHeight() == bitmapSize) {
                    icon = bmp;
                } else {
                    float shorterSide = bmp.getWidth() < bmp.getHeight() ? bmp.getWidth() : bmp.getHeight();
                    // If bitmapSize is 150 px, a 300x600 bitmap gives factor 2.0 and is scaled to
                    // 150x300.
                    float factor = shorterSide / bitmapSize;
                    int newWidth = (int) (bmp.getWidth() / factor);
                    int newHeight = (int) (bmp.getHeight() / factor);
                    icon = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
                }
            }
        }
    }


    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Sets the colour of the inner disc paint instead of the view background, then redraws.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        background.setColor(this.backgroundColor);
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        scaleDrawableIcon();
        // Nothing is drawn without an icon, as before layout or when there is no drawable.
        if (icon == null) return;
        int ringWidth = Utils.dpToPx(8);
        int width = this.size - ringWidth;
        // The ring diameter is size minus dpToPx(8) and dpToPx(1); the disc inside it is a
        // further dpToPx(10) smaller.
        int ringDiameter = width - Utils.dpToPx(1);
        // Where dpToPx gives 24, 3 and 30 for 8, 1 and 10 dp, a size of 300 gives width 276, a 273
        // px ring and a 243 px disc.
        int discDiameter = ringDiameter - Utils.dpToPx(10);
        rectF.set(0, 0, width, width);
        rectF.offset((getWidth() - width) / 2, (getHeight() - width) / 2);

        float x = (getWidth() - icon.getWidth()) / 2;
        float y = (getHeight() - icon.getHeight()) / 2;
        rectF.set(0, 0, ringDiameter, ringDiameter);
        // Each circle is centred by offsetting it by half of the space left over in each
        // direction.
        rectF.offset((getWidth() - ringDiameter) / 2, (getHeight() - ringDiameter) / 2);
        canvas.drawOval(rectF, ring);

        rectF.set(0, 0, discDiameter, discDiameter);
        rectF.offset((getWidth() - discDiameter) / 2, (getHeight() - discDiameter) / 2);
        canvas.drawOval(rectF, background);

        // The icon is drawn last so it sits on the disc, centred at x and y.
        canvas.drawBitmap(icon, x, y, ring);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int defaultSize = Utils.dpToPx(DEFAULT_SIZE);
        // Uses dpToPx(DEFAULT_SIZE) when unconstrained. The view is then forced square on the
        // smaller resolved side.
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);

        // With an exact width of 400, an at-most height of 250 and a default of 300, the width is
        // 400, the height 250, and the view becomes 250x250.
        size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }
}
