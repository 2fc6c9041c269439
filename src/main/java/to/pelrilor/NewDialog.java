package to.pelrilor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewDialog extends Dialog {
	private ChooseListener listener;
	

	public NewDialog(Context context) {
		super(context);
	}
	
	 public interface ChooseListener{
	    	public void onChoose(TextureInfo t);
	    }
	    
	/**
	 * Can be set any time before a click; with no listener, a click only dismisses the dialog.
	 */
	void setChooseListener(ChooseListener l){
		listener = l;
	}
	

	@Override
	public void onCreate(Bundle instance){
		super.onCreate(instance);
		
		this.setContentView(R.layout.newdialog);
		LinearLayout hscroll = (LinearLayout) findViewById(R.id.hlinear);
		// Density converts dp to pixels: at density 2.0, tiles are round(128*2)=256 px and margins
		// round(2*2)=4 px.
		final float scale = this.getContext().getResources().getDisplayMetrics().density;
		int pixel_dp=Math.round(128*scale);
		int pixel_dp_m = Math.round(2*scale);
		
		try{
			String json = convertStreamToString(getContext().getAssets().open("info"));
			JSONArray jarray = new JSONArray(json);
			int size = jarray.length();
			for (int i=0;i<size;++i){
				JSONObject obj = jarray.getJSONObject(i);
				JSONArray data = obj.getJSONArray("data");
				int data_size = data.length();
				for (int j=0;j<data_size;++j){
					final JSONObject obj_data = data.getJSONObject(j);
					ImageView imgview = new ImageView(getContext());
					InputStream preview = getContext().getAssets().open("preview/"+obj_data.getString("file"));
					imgview.setImageDrawable(Drawable.createFromStream(preview, null));
					preview.close();
					
					// A new final object per entry, so each click listener captures its own file
					// and offset.
					final TextureInfo tex_info = new TextureInfo();
					tex_info.filename = obj_data.getString("file");
					tex_info.offset = (float) obj_data.getDouble("offset");
					
					imgview.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (listener != null){
								listener.onChoose(tex_info);
							}
							NewDialog.this.dismiss();
						}
					});
					
					hscroll.addView(imgview);
					// Read after addView because the ImageView has no layout params until addView
					// assigns LinearLayout defaults.
					LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams) imgview.getLayoutParams();
					lparam.width=pixel_dp;
					lparam.height=pixel_dp;
					lparam.bottomMargin = pixel_dp_m;
					lparam.leftMargin = pixel_dp_m;
					lparam.rightMargin = pixel_dp_m;
					lparam.topMargin = pixel_dp_m;
					imgview.setLayoutParams(lparam);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the stream line by line and appends "\n" after every line, including the last;
	 * try-with-resources closes the reader and the stream beneath it.
	 */
	private static String convertStreamToString(InputStream is)  throws Exception{
	    try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
	      StringBuilder sb = new StringBuilder();
	      String line = null;
	      while ((line = reader.readLine()) != null) {
	        sb.append(line).append("\n");
	      }
	      return sb.toString();
	    }
	}
}
