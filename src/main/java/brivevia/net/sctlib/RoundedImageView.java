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

/**
 * Square view that draws the drawable's bitmap centred over a white shadowed ring and a coloured
 * disc.
 */
class RoundedImageView extends ImageView {

    private int backgroundColor = DEFAULT_COLOR;
    private static final int DEFAULT_COLOR = Color.BLUE;
    private static final int DEFAULT_SIZE = 100;
    private int size = 0;
    private int bitmapSize = 0;
    private static final String TAG = "CircularTextView";
    private Paint background = new Paint();
    private Paint ring;
    private Paint shadow;
    private RectF rectF;
    private Rect rect;

    private Bitmap sbmp;


    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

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
        bitmapSize = Utils.pxIntoDp(50);
        rect = new Rect();

        ring.setShadowLayer(1, 2, 5, 0x50000000);
        // Shadow layers on shape drawing need software rendering on hardware-accelerated canvases
        // of older platform versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, ring);
    }


    /**
     * Rebuilt on every draw, and only after layout gives a non-zero size. The drawable must be a
     * BitmapDrawable or the cast throws. Scaling keeps the aspect ratio and brings the shorter
     * side to bitmapSize: 200x300 with bitmapSize 100 gives factor 2 and a 100x150 result.
     */
    private void getDrawableIcon() {
        Drawable d = getDrawable();
        if (d != null && getWidth() != 0 && getHeight() != 0) {
            Bitmap pbmp = ((BitmapDrawable) d).getBitmap();
            if (pbmp != null) {
                Bitmap bmp = pbmp.copy(Bitmap.Config.ARGB_8888, true);
                int dstWidth = getWidth();
                int dstHeight = getHeight();

                if (bmp.getWidth() == bitmapSize && bmp.getHeight() == bitmapSize) {
                    sbmp = bmp;
                } else {
                    // Despite its name, this holds the shorter side of the bitmap.
                    float ratio = bmp.getWidth() < bmp.getHeight() ? bmp.getWidth() : bmp.getHeight();
                    float factor = ratio / bitmapSize;
                    int newWidth = (int) (bmp.getWidth() / factor);
                    int newHeight = (int) (bmp.getHeight() / factor);
                    sbmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
                }
            }
        }
    }


    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        background.setColor(this.backgroundColor);
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        getDrawableIcon();
        if (sbmp == null) return;
        int ringWidth = Utils.pxIntoDp(8);
        // size comes only from onMeasure, so drawing before measurement works from 0.
        int width = this.size - ringWidth;
        // The ring diameter is size minus pxIntoDp(8) and pxIntoDp(1); the disc inside it is a
        // further pxIntoDp(10) smaller.
        int width2 = width - Utils.pxIntoDp(1);
        int width3 = width2 - Utils.pxIntoDp(10);
        rectF.set(0, 0, width, width);
        rectF.offset((getWidth() - width) / 2, (getHeight() - width) / 2);

        // Integer division happens before widening to float, so the offsets are whole pixels.
        float x = (getWidth() - sbmp.getWidth()) / 2;
        float y = (getHeight() - sbmp.getHeight()) / 2;
        rectF.set(0, 0, width2, width2);
        rectF.offset((getWidth() - width2) / 2, (getHeight() - width2) / 2);
        canvas.drawOval(rectF, ring);

        rectF.set(0, 0, width3, width3);
        rectF.offset((getWidth() - width3) / 2, (getHeight() - width3) / 2);
        canvas.drawOval(rectF, background);

        // Drawn with the ring paint, so the bitmap carries the same shadow.
        canvas.drawBitmap(sbmp, x, y, ring);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int dummySize = Utils.pxIntoDp(DEFAULT_SIZE);
        // Uses pxIntoDp(DEFAULT_SIZE) when unconstrained. The view is then forced square on the
        // smaller resolved side.
        int width = resolveSize(dummySize, widthMeasureSpec);
        int height = resolveSize(dummySize, heightMeasureSpec);

        size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }
}
