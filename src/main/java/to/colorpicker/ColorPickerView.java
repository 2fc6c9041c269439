package to.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour by touch: saturation left to right and value top to bottom on a square of the
 * current hue, the hue on a bar beside it (red at the top, through yellow, green, cyan, blue and
 * magenta), and the alpha on an optional bar below, transparent at the left.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Field initialisers run after the View constructor, so the resources are already there.
     */
    private final float density = getResources().getDisplayMetrics().density;
    /** Room around the panels for their borders and markers. */
    private final float offset = 6 * density;
    private final float spacing = 10 * density;
    private final float barSize = 30 * density;

    private final RectF satValRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();
    /** The panel that the current touch began on, or null. */
    private RectF touched;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Shader valShader;
    private Shader hueShader;

    private float hue;
    private float sat;
    private float val;
    private int alpha = 0xff;
    private boolean showAlpha = true;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * With callback false the listener hears nothing, so a caller can set the colour without it
     * being reported back.
     */
    public void setColor(int color, boolean callback) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        alpha = Color.alpha(color);
        invalidate();
        if (callback && listener != null) {
            listener.onColorChanged(getColor());
        }
    }

    public int getColor() {
        return Color.HSVToColor(alpha, new float[] {hue, sat, val});
    }

    public void setAlphaSliderVisible(boolean visible) {
        showAlpha = visible;
        requestLayout();
        invalidate();
    }

    public float getDrawingOffset() {
        return offset;
    }

    private float extraWidth() {
        return spacing + barSize + 2 * offset;
    }

    private float extraHeight() {
        return (showAlpha ? spacing + barSize : 0) + 2 * offset;
    }

    /** The square takes the room it is given, up to 200dp, and the bars take the rest. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Worked example at density 1 with the alpha bar shown: the extra width is 10 + 30 + 12 =
        // 52. A width limit of 250 leaves 198 for the square. The height wants 200 + 52 = 252, so
        // the side is 198 and the view measures 250 by 250. The square stays square and never goes
        // below 0.
        int side = Math.round(200 * density);
        float w = resolveSize(Math.round(side + extraWidth()), widthMeasureSpec) - extraWidth();
        float h = resolveSize(Math.round(side + extraHeight()), heightMeasureSpec) - extraHeight();
        side = Math.max(0, Math.round(Math.min(w, h)));
        setMeasuredDimension(Math.round(side + extraWidth()), Math.round(side + extraHeight()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Same arithmetic as onMeasure, so the panels fit the size that was granted.
        float side = Math.min(w - extraWidth(), h - extraHeight());
        satValRect.set(offset, offset, offset + side, offset + side);
        hueRect.set(satValRect.right + spacing, offset, satValRect.right + spacing + barSize, satValRect.bottom);
        // Hidden, the alpha bar lies below the view, out of reach of touches.
        alphaRect.set(offset, satValRect.bottom + spacing, hueRect.right, satValRect.bottom + spacing + barSize);
        // Transparent at the top and black at the bottom, drawn over the white-to-hue gradient:
        // value falls from top to bottom. It does not depend on the hue, so it is built only when
        // the size changes.
        valShader = new LinearGradient(0, satValRect.top, 0, satValRect.bottom, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP);
        // Seven stops at 0, 60, ..., 360 degrees. Both ends are red, so the bar wraps.
        int[] hues = new int[7];
        for (int i = 0; i < 7; i++) {
            hues[i] = Color.HSVToColor(new float[] {i * 60, 1, 1});
        }
        hueShader = new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This gradient depends on the hue, so it is rebuilt on every draw.
        int pure = Color.HSVToColor(new float[] {hue, 1, 1});
        drawPanel(canvas, satValRect, new LinearGradient(satValRect.left, 0, satValRect.right, 0,
                Color.WHITE, pure, Shader.TileMode.CLAMP));
        paint.setShader(valShader);
        canvas.drawRect(satValRect, paint);
        drawPanel(canvas, hueRect, hueShader);
        if (showAlpha) {
            // Masking off the top byte gives the same RGB with alpha 0, so the bar runs from clear
            // to opaque.
            int opaque = getColor() | 0xff000000;
            drawPanel(canvas, alphaRect, new LinearGradient(alphaRect.left, 0, alphaRect.right, 0,
                    opaque & 0xffffff, opaque, Shader.TileMode.CLAMP));
        }

        // The markers: a ring on the square and white bars across the hue and alpha bars.
        float d = 2 * density;
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(d);
        paint.setColor(Color.WHITE);
        // Value is drawn as 1 - val because the square darkens downward.
        canvas.drawCircle(satValRect.left + sat * satValRect.width(), satValRect.top + (1 - val) * satValRect.height(),
                5 * density, paint);
        float y = hueRect.top + hue / 360 * hueRect.height();
        canvas.drawRect(hueRect.left - d, y - d, hueRect.right + d, y + d, paint);
        if (showAlpha) {
            float x = alphaRect.left + alpha / 255f * alphaRect.width();
            canvas.drawRect(x - d, alphaRect.top - d, x + d, alphaRect.bottom + d, paint);
        }
    }

    /** Fills the panel with the shader inside a thin grey border; the shader stays set. */
    private void drawPanel(Canvas canvas, RectF rect, Shader shader) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        canvas.drawRect(rect.left - density, rect.top - density, rect.right + density, rect.bottom + density, paint);
        paint.setShader(shader);
        canvas.drawRect(rect, paint);
    }

    /** A touch changes the panel it began on, following the finger while it moves. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // The panel is chosen only on the down event. The fall-through makes the down itself
            // set a value.
            touched = satValRect.contains(x, y) ? satValRect
                    : hueRect.contains(x, y) ? hueRect
                    : alphaRect.contains(x, y) ? alphaRect : null;
            // fall through
        case MotionEvent.ACTION_MOVE:
            // Returning false on a down outside every panel tells Android this view does not want
            // the rest of the gesture.
            if (touched == null) {
                return false;
            }
            // Clamped to 0..1, so a finger dragged past a panel's edge keeps the edge value
            // instead of leaving the range.
            float fx = Math.max(0, Math.min(1, (x - touched.left) / touched.width()));
            float fy = Math.max(0, Math.min(1, (y - touched.top) / touched.height()));
            if (touched == satValRect) {
                sat = fx;
                val = 1 - fy;
            } else if (touched == hueRect) {
                // Hue 0 at the top and 360 at the bottom; both are red.
                hue = 360 * fy;
            } else {
                alpha = Math.round(255 * fx);
            }
            invalidate();
            if (listener != null) {
                listener.onColorChanged(getColor());
            }
            return true;
        default:
            // Up, cancel and any other action, including a second finger, end the drag.
            touched = null;
            return true;
        }
    }
}
