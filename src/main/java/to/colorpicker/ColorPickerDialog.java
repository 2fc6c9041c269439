/*
 * Dialog that lets the user pick a colour with a ColorPickerView, previews it in a new-colour
 * panel beside the original, and offers a grid of favourite swatches. Moving the picker updates
 * only the preview panel; the caller's OnColorChangedListener is told only when the apply or
 * favourite button is pressed, and then the dialog closes. Clicking a swatch marks it as selected
 * and stores its colour in oldcolor, which the favourite button passes on together with the
 * previewed colour. Any other click target routed to this dialog, including the two colour panels,
 * simply dismisses it.
 */
package to.colorpicker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.Vector;

import to.pelrilor.R;

public class ColorPickerDialog extends Dialog implements ColorPickerView.OnColorChangedListener, View.OnClickListener {
    /**
     * Colour of the last clicked swatch, starting as white; it is the first argument of onAddFav
     * and is used to redraw the previously selected swatch.
     */
    private int oldcolor = Color.WHITE;
    /**
     * Swatch currently drawn with the selected background, or null before any swatch is clicked.
     */
    private ImageView SelectedImageView;

    /**
     * Caller callback: onColorChanged fires after apply and onAddFav fires after the favourite
     * button.
     */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
        void onAddFav(int oldcolor, int color);
    }

    private ColorPickerView mColorPicker;

    private ColorPickerPanelView mOldColor;
    private ColorPickerPanelView mNewColor;

    private OnColorChangedListener mListener;

    @SuppressWarnings("deprecation")
	public ColorPickerDialog(Context context, int initialColor, Vector<Integer> favColor) {
        super(context);

        init(initialColor,favColor);


    }

    /**
     * Sets a 32-bit RGBA window format, then builds the content.
     */
    private void init(int color, Vector<Integer> favColor) {
        getWindow().setFormat(PixelFormat.RGBA_8888);

        setUp(color,favColor);

    }
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
	private Drawable setBackgroundColorFav(int color)
    {
        // Loads the layer drawable resource and recolours only the layer with id layerf2 when that
        // layer is a gradient; the whole layer stack is returned.
        LayerDrawable layer = (LayerDrawable)getContext().getResources().getDrawable(R.drawable.colordialogfavbackground);
        Drawable drawable = layer.findDrawableByLayerId(R.id.layerf2);
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientshape = (GradientDrawable) drawable;
                gradientshape.setColor(color);
        }
        return layer;

    }
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private Drawable setBackgroundColorFavSelected(int color)
    {
        // Works like setBackgroundColorFav but uses the selected-style resource and its slayer3
        // layer.
        LayerDrawable layer = (LayerDrawable)getContext().getResources().getDrawable(R.drawable.colordialogfavbackgroundselected);
        Drawable drawable = layer.findDrawableByLayerId(R.id.slayer3);
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientshape = (GradientDrawable) drawable;

                gradientshape.setColor(color);

        }
        return layer;

    }
    private void setUp(int color, Vector<Integer> favColor) {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_color_picker, null);

        setContentView(layout);

        setTitle(R.string.dialog_color_picker);
        
        mColorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
        mOldColor = (ColorPickerPanelView) layout.findViewById(R.id.old_color_panel);
        mNewColor = (ColorPickerPanelView) layout.findViewById(R.id.new_color_panel);

        layout.findViewById(R.id.colorapplybtn).setOnClickListener(this);
        // The buttons share this dialog's onClick; the panel row is then padded by the picker's
        // drawing offset on both sides.
        layout.findViewById(R.id.favbtn).setOnClickListener(this);
        ((LinearLayout) mOldColor.getParent()).setPadding(
                Math.round(mColorPicker.getDrawingOffset()),
                0,
                Math.round(mColorPicker.getDrawingOffset()),
                0
        );

        // Neither panel id is an apply or favourite button, so clicking a panel just closes the
        // dialog through onClick.
        mOldColor.setOnClickListener(this);
        mNewColor.setOnClickListener(this);
        mColorPicker.setOnColorChangedListener(this);
        // The old panel keeps the initial colour while the picker starts at that same colour.
        mOldColor.setColor(color);
        mColorPicker.setColor(color, true);
        TableLayout tb = (TableLayout)layout.findViewById(R.id.replacecolortable);
        int count = 0;
        // With fewer than 8 favourites, a copy is made with white appended, so the caller's vector
        // is left unchanged; for example, 5 colours become 6 swatches.
        if(favColor.size()<8)
        {
        	Vector<Integer>fc = (Vector<Integer>) favColor.clone();
        	fc.add(Color.WHITE);
        	favColor=fc;
        }
        if(favColor!=null)
        {	int size = favColor.size(); 
        	if(size>0)
        	{
        TableRow tbrow = new TableRow(getContext());
        float density = getContext().getResources().getDisplayMetrics().density;
        // Swatch size and margin in pixels: at density 2.0 this gives 64 px squares with 4 px
        // margins.
        int pixel_dp = Math.round(32f*density);
        int pixel_dp_margin = Math.round(2f*density);
         for(int i = 0;i<size;i++)
        {
            count++;
            ImageView imageview = new ImageView(getContext());
            tbrow.addView(imageview);
            // Adding the view to the row first gives it TableRow.LayoutParams, which are then
            // edited in place.
            TableRow.LayoutParams lparam = (TableRow.LayoutParams)imageview.getLayoutParams();
            lparam.width =pixel_dp;
            lparam.height = pixel_dp ;
            lparam.bottomMargin = pixel_dp_margin;
            lparam.leftMargin = pixel_dp_margin;
            lparam.rightMargin = pixel_dp_margin;
            lparam.topMargin = pixel_dp_margin;

             imageview.setLayoutParams(lparam);
             // Copied to a final local so the click listener keeps this swatch's colour.
             final int color_s =  favColor.get(i);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                //noinspection deprecation
                imageview.setBackgroundDrawable(setBackgroundColorFav(color_s));
            }else
                imageview.setBackground(setBackgroundColorFav(color_s));

            imageview.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View arg0) {
                    // The previously selected swatch is redrawn with the plain background using
                    // oldcolor, which still holds its colour at this point because oldcolor is
                    // updated only afterwards.
                    if(SelectedImageView!=null)
                    {
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        {
                            //noinspection deprecation
                            SelectedImageView.setBackgroundDrawable(setBackgroundColorFav(oldcolor));
                        }else
                            SelectedImageView.setBackground(setBackgroundColorFav(oldcolor));

                     }
                    oldcolor = color_s;
                    ImageView imgview = (ImageView)arg0;
                    SelectedImageView = imgview;
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    {
                        //noinspection deprecation
                        imgview.setBackgroundDrawable(setBackgroundColorFavSelected(color_s));
                    }else
                        imgview.setBackground(setBackgroundColorFavSelected(color_s));

                }
            });
            // Rows hold four swatches; after the fourth, the row is added and a fresh one is
            // started, so 6 swatches give rows of 4 and 2.
            if(count==4)
            {
          count = 0;
         tb.addView(tbrow);
         tbrow = new TableRow(getContext());

            }

        }
         // Adds the last, partly filled row; a full last row was already added inside the loop,
         // which leaves an empty row that is skipped here.
         if(tbrow.getChildCount()>0)
             tb.addView(tbrow);
        	}else{
        		// With no swatches, the table and its caption are hidden.
        		tb.setVisibility(View.GONE);
        		layout.findViewById(R.id.replacecolortabletext).setVisibility(View.GONE);
        	}
        }else{
    		tb.setVisibility(View.GONE);
    		layout.findViewById(R.id.replacecolortabletext).setVisibility(View.GONE);
    	}
    }

    @Override
    public void onColorChanged(int color) {

        // Only the preview changes while the picker moves; the listener is not called until apply.
        mNewColor.setColor(color);



    }

    public void setAlphaSliderVisible(boolean visible) {
        mColorPicker.setAlphaSliderVisible(visible);
    }

    /**
     * Set a OnColorChangedListener to get notified when the color
     * selected by the user has changed.
     */
        public void setOnColorChangedListener(OnColorChangedListener listener){
        mListener = listener;
    }

    /**
     * Reads the picker's current colour, whereas getNewColor reads the preview panel, which
     * onColorChanged keeps in step with the picker.
     */
    public int getColor() {
        return mColorPicker.getColor();
    }
    public int getNewColor()
    {
    	return mNewColor.getColor();
    }

    @Override
    public void onClick(View v) {
    	// Apply reports the previewed colour and favourite reports oldcolor with the preview;
    	// without a listener the buttons only close the dialog, and every clicked view ends in
    	// dismiss.
    	if(v.getId()==R.id.colorapplybtn||v.getId()==R.id.favbtn)
		{	
        	if(v.getId()==R.id.favbtn)
            {	
            	if(mListener!=null)
            	{
            		mListener.onAddFav(oldcolor,mNewColor.getColor());
            	}
            }else
            {
            	if (mListener != null) {  
                  	mListener.onColorChanged(mNewColor.getColor());
                }
            }
		}
        dismiss();
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Saves both panel colours so a recreated dialog can restore them.
        state.putInt("old_color", mOldColor.getColor());
        state.putInt("new_color", mNewColor.getColor());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mOldColor.setColor(savedInstanceState.getInt("old_color"));
        // The restored new colour goes to the picker, not directly to the new-colour panel.
        mColorPicker.setColor(savedInstanceState.getInt("new_color"), true);
    }


}
