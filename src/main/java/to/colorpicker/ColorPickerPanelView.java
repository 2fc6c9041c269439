/*
 * Holds one colour and paints it. setColor stores the colour and invalidates the view, so the next
 * onDraw fills the whole view grey and then paints the colour over all but a border one density
 * unit wide.
 */
package to.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one colour as a filled rectangle inside a thin grey border.
 */
public class ColorPickerPanelView extends View {

    private final Paint paint = new Paint();
    private int color;

    public ColorPickerPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The border is one dp wide. On a density of 2, the colour starts 2 pixels in from each
        // edge and stops 2 pixels short of the far ones.
        float border = getResources().getDisplayMetrics().density;
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(color);
        canvas.drawRect(border, border, getWidth() - border, getHeight() - border, paint);
    }
}
