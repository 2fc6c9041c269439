/*
 * Hosts the drawing surface and its toolbar. The view renders itself through GLSurfaceView and
 * hands each frame, viewport change and touch on the surface to a Graffiti object, which
 * onSurfaceCreated builds on the GL thread after Setup has wired every toolbar button found
 * through MainActivity. Buttons that repeat while held (zoom, scroll) run a Timer that fires every
 * 100 ms, and each tick posts its Graffiti call to ThreadHandler, the same handler that carries UI
 * work off the GL thread. The other buttons open popups or dialogs for the spray colour, favourite
 * colours, spray pattern, sound and new, save, load and export. Saves put a JSON header beside
 * Graffiti's own output in the graffiti folder of external storage, and loads read that header
 * back.
 */
package to.pelrilor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import to.colorpicker.ColorPickerDialog;

/**
 * Acts as its own renderer, as the touch listener for the surface and as the click listener for
 * the plain toolbar buttons. Most handlers call graffiti directly, so they rely on
 * onSurfaceCreated having built it.
 */
public class GLView extends GLSurfaceView implements GLSurfaceView.Renderer,View.OnTouchListener,View.OnClickListener
{
	
	/**
	 * Opening spray colour. onSurfaceCreated gives it to graffiti, and the runnable Setup posts
	 * paints it into the colour button, so the two agree at start.
	 */
	private static int StartColor = Color.rgb(253, 214, 31);
	/**
	 * Stays null until onSurfaceCreated runs. A new instance replaces it each time the surface is
	 * created again. Only onTouch checks it for null.
	 */
	private Graffiti graffiti;
	/**
	 * Favourites popup while it is shown. ShowFavoritesColor sets it; a colour tap or Destroy
	 * dismisses it and sets it back to null.
	 */
	private PopupWindow FavoritesColor;
	/**
	 * State the pattern dialog saved when it was last dismissed. The next dialog's onShow restores
	 * it.
	 */
	private Bundle PatternDialogInstance;
	/**
	 * Menu popup while it is shown. Each menu item and Destroy dismiss it and clear it.
	 */
	private PopupWindow Menu;
	/**
	 * True while ShowOrHideBar has the toolbar collapsed.
	 */
	private boolean barhidden;
	/**
	 * Pattern files from sprayinfo entries whose title is not "spray". They are handed to
	 * CasePattern as type 1.
	 */
	private Vector<SprayFiles> TextureSprayfiles = new Vector<SprayFiles>();
	/**
	 * Pattern files from the sprayinfo entries titled "spray". They are handed to CasePattern as
	 * type 0.
	 */
	private Vector<SprayFiles> Sprayfiles = new Vector<SprayFiles>();
	/**
	 * Type CasePattern last reported with a chosen pattern. It is passed back through
	 * setPatternType so the next dialog opens on it.
	 */
	private int PatternType = 0;
	/**
	 * Pattern in use. Its file is a name under the assets spray folder, read by setImagePattern
	 * and by the chooser listener.
	 */
	private SprayFiles SelectedPattern = new SprayFiles();
	/**
	 * Favourite colours, shared with ColorPickerDialog. onAddFav only appends while there are
	 * fewer than 8.
	 */
	private Vector<Integer> FavColor = new Vector<Integer>();

	/**
	 * Repeats zoom while ZoomIn or ZoomOut is held. A press starts a Timer and a popup that shows
	 * the zoom percentage. The release or cancel stops the Timer and closes the popup one second
	 * later.
	 */
	OnTouchListener ontouchlistenerZoom = new OnTouchListener()
	{
		// Id of the zoom button that owns the current press, or View.NO_ID when none does. It is set
		// when the press starts its Timer and reset to View.NO_ID when the press ends.
		private int lastzoombtn = View.NO_ID;
		
		// Non-null only while a zoom press is running. Both buttons share it, so only one zoom
		// press runs at a time.
		Timer timer;
		
		// Task of the current ZoomOut press. It is rebuilt on each press.
		TimerTask zoomout;
		
		// Popup of the current press. CreatePopup replaces it on each new press.
		PopupWindow zoompopup;
		
		// Builds a new task for each press, because a TimerTask that was scheduled or cancelled
		// cannot be scheduled again.
		private void createZoomInTimerTask()
		{
			zoomin = new TimerTask()
			{
	            @Override
	            public void run()
	            {
	            	// run executes on the Timer's own thread. Posting moves the zoom and the text
	            	// update onto ThreadHandler's thread.
	            	ThreadHandler.post(new Runnable()
	            	{
	                    @Override
	                    public void run()
	                    {
	                    	graffiti.ZoomIn();
	                    	ShowZoomScale();
	                    }
	                });
	            }
	        };
		}
		
		private void createZoomOutTimerTask()
		{
			zoomout = new TimerTask()
			{
	            @Override
	            public void run()
	            {
	            	// Same hand-off as for zoom in: the Timer thread only posts, and the work runs
	            	// on ThreadHandler's thread.
	            	ThreadHandler.post(new Runnable()
	            	{
	                    @Override
	                    public void run()
	                    {
	                    	graffiti.ZoomOut();
	                    	ShowZoomScale();
	                    }
	                });
	            }
	        };
		}
		
		// Task of the current ZoomIn press, rebuilt for each press like zoomout.
		TimerTask zoomin;

		// Writes the zoom as a whole percentage into the popup. For example, getZoom() of 1.25
		// gives Math.round(125.0f) = 125 for the format string.
		private void ShowZoomScale()
		{
			TextView textview = (TextView)zoompopup.getContentView().findViewById(R.id.zoomt);
			textview.setText(String.format(MainActivity.getInstance().getString(R.string.zoomtext), Math.round(graffiti.getZoom() * 100.f)));
		}
		
		// Creates a new popup for each press. It is 190 by 60 pixels and centred on the root view,
		// offset by 10,10. The content view must be set before ShowZoomScale, which looks its text
		// view up there.
		private void CreatePopup()
		{
			zoompopup = new PopupWindow(MainActivity.getInstance());
			zoompopup.setBackgroundDrawable(null);
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
			View vp = inflater.inflate(R.layout.zoomwindow,null);
			zoompopup.setContentView(vp);
			ShowZoomScale();
			zoompopup.setWidth(190);
			zoompopup.setHeight(60);
			zoompopup.showAtLocation((View)MainActivity.getInstance().findViewById(R.id.rootview), Gravity.CENTER, 10, 10);
			zoompopup.update();
		}
		
		@Override
		public boolean onTouch(View v,MotionEvent event)
		{
			// Stays false for views other than the two zoom buttons, so their events are not
			// consumed here.
			boolean b = false;
			final int action = event.getAction();
			int zoombtn = v.getId();
	        
	        // Stay on the zoom button that was pressed before.
			if(lastzoombtn != View.NO_ID)
				if(lastzoombtn != zoombtn)
					zoombtn = lastzoombtn;
							
			// Once a press is running, events from the other zoom button take the first button's
			// branch. For example, an ACTION_DOWN on ZoomOut while ZoomIn is held lands in the
			// ZoomIn case, where timer != null lets it only play the click.
			switch(zoombtn)
			{
				case R.id.ZoomOut:
				{
					if (action == MotionEvent.ACTION_DOWN)
			        {
			        	v.playSoundEffect(SoundEffectConstants.CLICK);
						
						// A second ACTION_DOWN during a running press only clicks and starts
						// nothing.
						if(timer == null)
						{
							timer = new Timer();
							lastzoombtn = zoombtn;
							createZoomOutTimerTask();
							// The first step comes 100 ms after the press and then one every 100
							// ms, so a one-second hold gives about ten zoom steps.
							timer.schedule(zoomout, 100, 100);
							CreatePopup();
						}
			        }
					else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && timer != null)
					{			
						// A cancel, e.g. when the scrolling toolbar takes over the touch, ends the
						// press as a release does. With no press running there is nothing to end.
						zoomout.cancel();
						
						// The Timer is cancelled and then dropped, since a cancelled Timer cannot
						// schedule again. A null timer marks that no press is running.
						timer.cancel();
						timer.purge();
						timer = null;
						
						// Copied to a final local so the delayed dismiss closes this press's
						// popup, even if a new press has replaced zoompopup within the second.
						final PopupWindow quitpopup = zoompopup;
						ThreadHandler.postDelayed(new Runnable()
						{
		                    @Override
		                    public void run()
		                    {
		                    	quitpopup.dismiss();
		                    }
		                }, 1000); 
						
						lastzoombtn = View.NO_ID;
					}
					// Consuming ACTION_DOWN keeps the rest of the gesture coming to this button,
					// which lets the release stop the Timer.
					b = true;
					break;
				}
				case R.id.ZoomIn:
				{
					if (action == MotionEvent.ACTION_DOWN)
			        {
			        	v.playSoundEffect(SoundEffectConstants.CLICK);
						
						if(timer == null)
						{
							timer = new Timer();
							lastzoombtn = zoombtn;
							createZoomInTimerTask();
							timer.schedule(zoomin, 100, 100);
							CreatePopup();
						}
			        }
					else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && timer != null)
					{
						zoomin.cancel();
						
						timer.cancel();
						timer.purge();
						timer = null;
						
						final PopupWindow quitpopup = zoompopup;
						ThreadHandler.postDelayed(new Runnable()
						{
		                    @Override
		                    public void run()
		                    {
		                    	quitpopup.dismiss();
		                    }
		                }, 1000); 
						
						lastzoombtn = View.NO_ID;
					}
					b = true;
					break;
				}
			}
			
			return b;
		}
	};
	
	/**
	 * Repeats scrolling while one of the four scroll buttons is held. The view id chosen at
	 * ACTION_DOWN picks the direction, and one Timer and one popup serve all four buttons.
	 */
	OnTouchListener ontouchlistenerscroll = new OnTouchListener()
	{
		// Non-null only while a scroll press is running. It is shared by the four buttons.
		Timer timer;
		TimerTask scrollleft;
		TimerTask scrollright;
		TimerTask scrollup;
		TimerTask scrolldown;
		
		// Popup of the current press, rebuilt for each press.
		PopupWindow scrollpopup;
		
		// Builds a new task for each press. The scroll and the readout both run on ThreadHandler's
		// thread, not on the Timer's thread.
		private void createScrollLeftTimerTask()
		{
			scrollleft = new TimerTask()
			{
	            @Override
	            public void run()
	            {
	            	ThreadHandler.post(new Runnable()
	            	{
	                    @Override
	                    public void run()
	                    {
	                    	graffiti.ScrollLeft();
	                    	ShowScrollLeft();
	                    }
	                });
	            }
	        };
		}
		
		private void createScrollRightTimerTask()
		{
			scrollright = new TimerTask()
			{
	            @Override
	            public void run()
	            {
	            	ThreadHandler.post(new Runnable()
	            	{
	                    @Override
	                    public void run()
	                    {
	                    	graffiti.ScrollRight();
	                    	ShowScrollRight();
	                    }
	                });
	            }
	        };
		}
		
		private void createScrollUpTimerTask()
		{
			scrollup = new TimerTask()
			{
	            @Override
	            public void run()
	            {
	            	ThreadHandler.post(new Runnable()
	            	{
	                    @Override
	                    public void run()
	                    {
	                    	graffiti.ScrollUp();
	                    	ShowScrollUp();
	                    }
	                });
	            }
	        };
		}
		
		private void createScrollDownTimerTask()
		{
			scrolldown = new TimerTask()
			{
	            @Override
	            public void run()
	            {
	            	ThreadHandler.post(new Runnable()
	            	{
	                    @Override
	                    public void run()
	                    {
	                    	graffiti.ScrollDown();
	                    	ShowScrollDown();
	                    }
	                });
	            }
	        };
		}
		
		// Each Show method formats the matching graffiti scroll value into the popup's single text
		// view, using that direction's string resource.
		private void ShowScrollLeft()
		{
			TextView textview = (TextView)scrollpopup.getContentView().findViewById(R.id.scrollt);
			textview.setText(String.format(MainActivity.getInstance().getString(R.string.scrollleftt), graffiti.getScrollLeft()));
		}
		
		private void ShowScrollRight()
		{
			TextView textview = (TextView)scrollpopup.getContentView().findViewById(R.id.scrollt);
			textview.setText(String.format(MainActivity.getInstance().getString(R.string.scrollrightt), graffiti.getScrollRight()));
		}
		
		private void ShowScrollUp()
		{
			TextView textview = (TextView)scrollpopup.getContentView().findViewById(R.id.scrollt);
			textview.setText(String.format(MainActivity.getInstance().getString(R.string.scrollupt), graffiti.getScrollUp()));
		}
		
		private void ShowScrollDown()
		{
			TextView textview = (TextView)scrollpopup.getContentView().findViewById(R.id.scrollt);
			textview.setText(String.format(MainActivity.getInstance().getString(R.string.scrolldownt), graffiti.getScrollDown()));
		}
		
		// Built like the zoom popup, but 220 pixels wide.
		private void CreatePopup()
		{
			scrollpopup = new PopupWindow(MainActivity.getInstance());
			scrollpopup.setBackgroundDrawable(null);
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
			View vp = inflater.inflate(R.layout.scrollwindow,null);
			scrollpopup.setContentView(vp);
			scrollpopup.setWidth(220);
			scrollpopup.setHeight(60);
			scrollpopup.showAtLocation((View)MainActivity.getInstance().findViewById(R.id.rootview), Gravity.CENTER, 10, 10);
			scrollpopup.update();
		}
		
		@Override
		public boolean onTouch(View v,MotionEvent event)
		{
			boolean b = false;
			
			final int action = event.getAction();

			if (action == MotionEvent.ACTION_DOWN)
	        {
	        	v.playSoundEffect(SoundEffectConstants.CLICK);
				
				if(timer == null)
				{
					timer = new Timer();
					// The popup must exist before the switch, because each Show call reads its
					// content view.
					CreatePopup();
					
					switch(v.getId())
					{
						case R.id.LeftScrollBtn:
							ShowScrollLeft();
							createScrollLeftTimerTask();
							// Same timing as zoom: the first step comes after 100 ms, then one
							// every 100 ms until release.
							timer.schedule(scrollleft, 100, 100);
							break;
						case R.id.RightScrollBtn:
							ShowScrollRight();
							createScrollRightTimerTask();
							timer.schedule(scrollright, 100, 100);
							break;
						case R.id.ScrollUp:
							ShowScrollUp();
							createScrollUpTimerTask();
							timer.schedule(scrollup, 100, 100);
							break;
						case R.id.ScrollDown:
							ShowScrollDown();
							createScrollDownTimerTask();
							timer.schedule(scrolldown, 100, 100);
							break;
					}
				}
				b = true;
	        }
			else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				// A cancel, e.g. when the scrolling toolbar takes over the touch, ends the press as
				// a release does. Guarded by timer != null, so an end without a matching
				// ACTION_DOWN does nothing here.
				if(timer != null)
				{
					// Cancels the task matching the released view's id, if that button ever made
					// one: a second finger's button may not have. The Timer itself is cancelled
					// below regardless, so nothing keeps running even if the ids differ.
					switch(v.getId())
					{
						case R.id.LeftScrollBtn:
							if(scrollleft != null) scrollleft.cancel();
							break;
						case R.id.RightScrollBtn:
							if(scrollright != null) scrollright.cancel();
							break;
						case R.id.ScrollUp:
							if(scrollup != null) scrollup.cancel();
							break;
						case R.id.ScrollDown:
							if(scrolldown != null) scrolldown.cancel();
							break;
					}
					
					timer.cancel();
					timer.purge();
					timer = null;
					
					// Copied for the same reason as in the zoom listener: a new press within the
					// second would replace scrollpopup.
					final PopupWindow quitpopup = scrollpopup;
					ThreadHandler.postDelayed(new Runnable()
					{
	                    @Override
	                    public void run()
	                    {
	                    	quitpopup.dismiss();
	                    }
	                }, 1000);
				}
				// Consumes both ends of the gesture, matching the ACTION_DOWN branch.
				b = true;
			}
			return b;
		}
	};
	
	/**
	 * Made while the view is constructed, so it posts to that thread's Looper. Timer ticks, Setup
	 * and ShowNewDialog all send their UI work through it.
	 */
	private Handler ThreadHandler = new Handler();

	/**
	 * The OpenGL ES 2 context version is set before setRenderer, as GLSurfaceView requires. The
	 * view then registers itself with MainActivity.
	 */
	public GLView(Context context)
	{
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(this);
		setOnTouchListener(this);		
		MainActivity.getInstance().setGL(this);
	}
	
	/**
	 * Sets the view up exactly like the one-argument constructor. The attribute set is not used.
	 */
	public GLView(Context context,AttributeSet set)
	{
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(this);
		setOnTouchListener(this);		
		MainActivity.getInstance().setGL(this);
	}
	
	/**
	 * Called on the GL thread for each frame. A RendererException is printed, and that frame is
	 * not drawn.
	 */
	@Override
	public void onDrawFrame(GL10 gl) 
	{
		try
		{
			graffiti.draw();
		}
		catch(RendererException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Passes the new surface size in pixels to graffiti for its viewport.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		graffiti.setViewport(width, height);
	}

	/**
	 * Runs on the GL thread each time the surface is created. Setup comes first and wires the
	 * buttons, then a new Graffiti is built and configured. An exception stops the remaining
	 * steps. For example, a missing spray2.png asset skips the size, alpha and sound settings and
	 * the new-wall dialog.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		
		try
		{
			Setup();
			graffiti = new Graffiti(getContext());
			graffiti.onSurfaceCreated(gl, config);
			graffiti.resetColorBufferBit(true);
			graffiti.resetDepthBufferBit(true);	
			graffiti.LoadWallInfo("info");			
			graffiti.setWallSize(2);
			graffiti.LoadWall(1);
			// The spray2.png bitmap below is the file Setup sets as SelectedPattern, so the
			// graffiti spray matches the pattern button's preview.
			graffiti.setColor(StartColor);
			graffiti.setSprayBitmap(getResources().getAssets().open("spray/spray2.png"));
			graffiti.setSpraySize(24);
			graffiti.setAlpha(180);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			// The sound preference defaults to on. ShowMenu writes it under the same key.
			graffiti.setSound(prefs.getBoolean("sound", true));
			// Posts the wall chooser to ThreadHandler, since this method runs on the GL thread.
			ShowNewDialog();		
		}
		catch(RendererException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Every touch on the surface first calls showAd. It then returns false until graffiti exists,
	 * so early touches are not consumed.
	 */
	@Override
	public boolean onTouch(View v,MotionEvent event)
	{
		MainActivity.getInstance().showAd();
		return graffiti != null ? graffiti.onTouch(event) : false;
	}
	
	/**
	 * Opens the colour picker at the current spray colour with the favourites list. Either
	 * callback applies the colour to graffiti and repaints the colour button.
	 */
	public void SelectSprayColor()
	{
		ColorPickerDialog dialog = new ColorPickerDialog(getContext(),graffiti.getSprayColor(),FavColor);
        dialog.setAlphaSliderVisible(false);	
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() 
        {
            public void onColorChanged(int color) 
            {
            	graffiti.setColor(color);
            	setColorImage(color);
            }
            
            // oldcolor == Color.WHITE means add a new favourite, which is allowed while fewer than 8
            // are stored. Otherwise the entry equal to oldcolor is replaced. A colour already in
            // the list is never added twice.
            public void onAddFav(int oldcolor,int color)
            {
            	// The duplicate check scans the whole list before any change. For example, with
            	// [red, blue], adding green appends it, while blue leaves the list as it is.
            	boolean found = false;
            	int size = FavColor.size();
            	for(int i = 0;i < size;i++)
            	{
            		if(FavColor.get(i).intValue() == color)
            		{
            			found = true;
            			break;
            		}
            	}
            	
            	if(!found)
            	{
            		// With Color.WHITE and a full list of 8, the replace loop looks for a white
            		// entry. If none exists, the list is left unchanged.
            		if(oldcolor == Color.WHITE && FavColor.size() < 8)
            			FavColor.add(color);
            		else
            		{
            			for(int i = 0;i < size;i++)
                    	{
                    		if(FavColor.get(i).intValue() == oldcolor)
                    		{
                    			FavColor.setElementAt(color, i);
                    			break;
                    		}
                    	}
            		}
            	}
            	// The spray colour is set even when the list did not change, so picking an
            	// existing favourite still selects it.
            	graffiti.setColor(color);
            	setColorImage(color);
            }
        });
	
        dialog.show();
	}
	
	/**
	 * Repaints the colour button from the sprayalpha drawable. Inside a window taken from a 100 by
	 * 210 reference layout, each pixel that is not fully opaque is blended over the chosen colour
	 * and made opaque.
	 */
	private void setColorImage(int setColor)
	{
		Bitmap spraybitmap = BitmapFactory.decodeResource(getResources(),R.drawable.sprayalpha);
		
		// setPixel fails on an immutable bitmap, so a decoded bitmap that is not mutable is copied
		// into a mutable one first.
		if(!spraybitmap.isMutable())
			spraybitmap = spraybitmap.copy(spraybitmap.getConfig(), true);
	
		int height = spraybitmap.getHeight();
		int width = spraybitmap.getWidth();
		// Scales come from the decoded size, which can differ from the reference layout. For
		// example, a 200 by 420 bitmap gives scale 2, so the window runs from row 92 to 408 and
		// column 22 to 180, bounds excluded.
		final float wscale = (width / 100.f);
		final float hscale = (height / 210.f);		
		
		// Fix size
		int min_h = Math.round(46.f * hscale);
		int max_h = Math.round(204.f * hscale);
		
		int min_w = Math.round(11.f * wscale);
		int max_w = Math.round(90.f * wscale);
		
		Log.e("e", "Width: " + Integer.toString(width) + " Height: " + Integer.toString(height));
				
		// Only the RGB channels of setColor are used. Its alpha byte is ignored.
		float setRedF = ((setColor >> 16) & 0xff) / 255.f;
		float setGreenF = ((setColor >> 8) & 0xff) / 255.f;
		float setBlueF = (setColor & 0xff) / 255.f;
		
		for(int i = 0;i < height;i++)
		{
			if(i > min_h && i < max_h)
			{
				for(int j = 0;j < width;j++)
				{
					if(j > min_w && j < max_w)
					{
						int color = spraybitmap.getPixel(j, i);								
						int alpha = (color >> 24) & 0xFF;
						int red = (color >> 16) & 0xFF;
						int green = (color >> 8) & 0xFF;
						int blue = (color) & 0xFF;
						float bgAlpha = 1.f;
						
						// Opaque pixels keep their own colour. Each other pixel gets src*a +
						// set*(1-a). For example, a black pixel with alpha 128 over pure red gives
						// a red value of (int)(0.498*255) = 127.
						if(alpha < 255)
						{
							float srcAlpha = (alpha / 255.f);
							float srcRedF = (red / 255.f);
							float srcGreenF = (green / 255.f);
							float srcBlueF = (blue / 255.f);
							
							int outputRed = (int)((srcAlpha * srcRedF + (1.f - srcAlpha) * bgAlpha * setRedF) * 255.f);
					        int outputGreen = (int)((srcAlpha * srcGreenF + (1.f - srcAlpha) * bgAlpha * setGreenF) * 255.f);
					        int outputBlue = (int)((srcAlpha * srcBlueF + (1.f - srcAlpha) * bgAlpha * setBlueF) * 255.f);
					                       
					        spraybitmap.setPixel(j, i, 0xff000000 | (outputRed << 16) | (outputGreen << 8) | (outputBlue));
						}
					}
				}
			}
		}
		
		ImageButton imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.SprayColor);
		imagebtn.setImageBitmap(spraybitmap);
		// setBackground exists only from API 16 (JELLY_BEAN). Older versions take the deprecated
		// call. Clearing the background leaves only the tinted image.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			imagebtn.setBackgroundDrawable(null);
		else
			imagebtn.setBackground(null);		
	}
	
	/**
	 * Called from onSurfaceCreated on the GL thread. Buttons that act once get the click listener,
	 * and the zoom and scroll buttons get the touch listeners that repeat while held. The method
	 * then reloads the pattern lists and posts the first button images.
	 */
	public void Setup()
	{
		ImageButton imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.SprayColor);
		imagebtn.setOnClickListener(this);
		
		imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.TexturePattern);
		imagebtn.setOnClickListener(this);
		
		imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.ZoomIn);
		imagebtn.setOnTouchListener(ontouchlistenerZoom);
		
		imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.ZoomOut);
		imagebtn.setOnTouchListener(ontouchlistenerZoom);
        
        imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.HiddeBar);
        imagebtn.setOnClickListener(this);
        
        imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.Menu);
        imagebtn.setOnClickListener(this);
        
        imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.Undo);
        imagebtn.setOnClickListener(this);
        
        imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.FavoritesColor);
        imagebtn.setOnClickListener(this);
        
        imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.ScrollDown);
        imagebtn.setOnTouchListener(ontouchlistenerscroll);
        
        imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.ScrollUp);
        imagebtn.setOnTouchListener(ontouchlistenerscroll);
        
        imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.LeftScrollBtn);
        imagebtn.setOnTouchListener(ontouchlistenerscroll);
        
        imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.RightScrollBtn);
        imagebtn.setOnTouchListener(ontouchlistenerscroll);

		try
		{
			// sprayinfo is a JSON array of {title, files[]}. Entries titled "spray" (any case)
			// fill Sprayfiles, and all others fill TextureSprayfiles. Both are filled anew when
			// the surface is recreated.
			Sprayfiles.clear();
			TextureSprayfiles.clear();
			// Reads the whole asset as UTF-8 in chunks of up to 1024 characters before parsing.
			JSONArray jarray = new JSONArray(InputStreamToStr(getContext().getAssets().open("sprayinfo"),1024));
			final int length = jarray.length();
			for(int i = 0;i < length;i++)
			{
				JSONObject obj = jarray.getJSONObject(i);
				JSONArray arrayfiles = obj.getJSONArray("files");
				boolean isspray = obj.getString("title").equalsIgnoreCase("spray");
				final int files_length = arrayfiles.length();
				SprayFiles sf = null;
				for(int j = 0;j < files_length;j++)
				{
					sf = new SprayFiles();
					sf.file = arrayfiles.getString(j);
					if(isspray)
					{
						Sprayfiles.add(sf);						
						// SelectedPattern becomes the list's own entry for spray2.png, not a
						// separate object.
						if(sf.file.equalsIgnoreCase("spray2.png"))
							SelectedPattern = sf;
					}
					else
						TextureSprayfiles.add(sf);					
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// Runs even if parsing failed, so SelectedPattern always names spray2.png. That is the
		// same bitmap onSurfaceCreated passes to graffiti.
		SelectedPattern.file = "spray2.png";
		
		// Posted so the two button bitmaps are built on ThreadHandler's thread. By the time it
		// runs, SelectedPattern.file has already been set above.
		ThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
            	ImageButton imgbtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.TexturePattern);
            	setImagePattern(imgbtn,Color.WHITE,Color.BLACK);
            	setColorImage(GLView.StartColor);
            }
        });
	}
	
	/**
	 * Sets a background through the API that exists on the running version, as setColorImage does.
	 */
	private void setDrawable(View v,Drawable drawable)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			v.setBackgroundDrawable(drawable);
		else
			v.setBackground(drawable);
	}

	/**
	 * Every tap calls showAd and then dispatches on the view id. Ids not listed do nothing.
	 */
	@Override
	public void onClick(View v)
	{
		MainActivity.getInstance().showAd();
		
		final int id = v.getId();
			
		if(id == R.id.TexturePattern)
		{
			SelectTexturePattern();
		}
		else if(id == R.id.SprayColor)
		{
			SelectSprayColor();
		}
		else if(id == R.id.FavoritesColor)
		{
			ShowFavoritesColor();
		}
		else if(id == R.id.Undo)
		{
			Undo();
		}
		else if(id == R.id.Menu)
		{
			ShowMenu();
		}
		else if(id == R.id.HiddeBar)
		{
			ShowOrHideBar();
		}
	}
	
	/**
	 * Returns the favourite-cell background for corner codes 0 to 5, recoloured to color. Any
	 * other code returns null, and the caller then keeps a plain colour background.
	 */
	private Drawable setFavoritesColorCorner(int color,int corner)
	{
		GradientDrawable drawable = null;
		
		switch(corner)
		{
			case 0:
				drawable = (GradientDrawable)getResources().getDrawable(R.drawable.favcolorcornerlefttopwindowbackground);
				break;
			case 1:
				drawable = (GradientDrawable)getResources().getDrawable(R.drawable.favcolorcornerrighttopwindowbackground);
				break;
			case 2:
				drawable = (GradientDrawable)getResources().getDrawable(R.drawable.favcolorcornerbottomleftwindowbackground);
				break;
			case 3:
				drawable = (GradientDrawable)getResources().getDrawable(R.drawable.favcolorcornerbottomrightwindowbackground);
				break;
			case 4:
				drawable = (GradientDrawable)getResources().getDrawable(R.drawable.favcolorcornerrightbothwindowbackground);
				break;
			case 5:
				drawable = (GradientDrawable)getResources().getDrawable(R.drawable.favcolorcornerleftbothwindowbackground);
				break;
		}
		
		if(drawable != null)
			drawable.setColor(color);
		return drawable;
	}
	
	/**
	 * Lays out up to 8 favourites, four per row, in a popup under the favourites button. Only the
	 * outer cells get rounded backgrounds. With an empty list it shows a toast.
	 */
	private void ShowFavoritesColor()
	{		
		int size = FavColor.size();
		
		if(size == 0)
		{
			Toast.makeText(MainActivity.getInstance(), R.string.nofavcolor, Toast.LENGTH_LONG).show();
		}
		else
		{
			ImageButton imgbtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.FavoritesColor);
			
			final float density = getContext().getResources().getDisplayMetrics().density;
			// Sizes are in dp. For example, density 2 gives 128 px cells, a 10 px outer margin and
			// a 4 px inner margin.
			final int pixel_dp = Math.round(64.f * density);
			final int pixel_dp_margin = Math.round(5.f * density);
			final int pixel_dp_margin_inner = Math.round(2.f * density);
			// secondrow turns true once the first row is full, so it marks cells in the second row.
			// With at most 8 favourites there are never more than two rows.
			boolean secondrow = false;
			PopupWindow popup = FavoritesColor = new PopupWindow(getContext());
		
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
			View view = inflater.inflate(R.layout.favoriteswindow,null);
			
			view.getBackground().setAlpha(200);
			TableLayout tbl = (TableLayout)view.findViewById(R.id.colortable);
			TableRow tbrow = new TableRow(getContext());
			int column = 0;
			int n;
			
			for(int i = 0;i < size;i++)
			{
				// column is 1-based within the current row. It resets to 0 when a
				// row is closed.
				column++;
				ImageView imgview = new ImageView(getContext()); 
				tbrow.addView(imgview);				
				TableRow.LayoutParams lparam = (TableRow.LayoutParams)imgview.getLayoutParams();	
				lparam.width = pixel_dp;
				lparam.height = pixel_dp;
				n = i + 1;
				if(column > 1)
					lparam.leftMargin = pixel_dp_margin_inner;
				else
					lparam.leftMargin = pixel_dp_margin;
				// The last cell in a row, whether the fourth or the last favourite, gets the outer
				// right margin.
				if((column == 4) || (n == size))
					lparam.rightMargin = pixel_dp_margin;
				else
					lparam.rightMargin = pixel_dp_margin_inner;
				if(secondrow)
					lparam.topMargin = pixel_dp_margin_inner;
				else
					lparam.topMargin = pixel_dp_margin;
				// A single row gets outer margins top and bottom. The first of two rows gets the
				// inner margin at the bottom.
				if(secondrow)
					lparam.bottomMargin = pixel_dp_margin;
				else if(size > 4)
					lparam.bottomMargin = pixel_dp_margin_inner;
				else
					lparam.bottomMargin = pixel_dp_margin;
				imgview.setLayoutParams(lparam);
				
				Drawable drawablebackground = null;
				
				// Trace for 6 favourites: the first cell is corner 0, cells 2 and 3 are plain and
				// cell 4 is corner 1; then cell 5 is corner 2 and cell 6 is corner 3. For 3
				// favourites: corner 5, then plain, then corner 4.
				if((i > 0) && (n == size) && (!secondrow))
				{
					drawablebackground = setFavoritesColorCorner(FavColor.get(i).intValue(),4);				
				}
				else if((i == 0) && (size < 4))
					drawablebackground = setFavoritesColorCorner(FavColor.get(i).intValue(),5);
				else if(i == 0)
					drawablebackground = setFavoritesColorCorner(FavColor.get(i).intValue(),0);
				else if(((column != 4) && (n != size)) || secondrow)
				{
					if(secondrow && (column == 1))
						drawablebackground = setFavoritesColorCorner(FavColor.get(i).intValue(),2);
					else if(secondrow && ((column == 4) || (n == size)))
						drawablebackground = setFavoritesColorCorner(FavColor.get(i).intValue(),3);
					else
						imgview.setBackgroundColor(FavColor.get(i).intValue());
				}
				else
					drawablebackground = setFavoritesColorCorner(FavColor.get(i).intValue(),1);
				
				if(drawablebackground != null)
				{
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
						imgview.setBackgroundDrawable(drawablebackground);
					else
						imgview.setBackground(drawablebackground);
				}
				
				final int color_f = FavColor.get(i).intValue();
				
				// A tap applies that favourite as the spray colour, repaints the button and closes
				// the popup.
				imgview.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						graffiti.setColor(color_f);
		            	setColorImage(color_f);
		            	FavoritesColor.dismiss();
		            	FavoritesColor = null;
					}
				});				
				
				// A full row is added to the table and a new one is started. A new row added after
				// the eighth cell stays empty and is skipped below.
				if(column == 4)
				{
					tbl.addView(tbrow);
					tbrow = new TableRow(getContext());
					column = 0;
					secondrow = true;
				}
			}
			
			// Adds the last, partial row. A full last row was already added inside the loop.
			if(tbrow.getChildCount() > 0)
				tbl.addView(tbrow);
			
			popup.setContentView(view);
			// The transparent background drawable lets a touch outside the popup dismiss it,
			// together with setOutsideTouchable.
			popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popup.setOutsideTouchable(true);
			
			// Measure manually
			view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// The content is not attached yet, so it is measured with no limits. The popup takes
			// the largest width or height among the root and its children, since PopupWindow needs
			// an explicit size.
			int w = view.getMeasuredWidth() + view.getPaddingLeft() + view.getPaddingRight();
			int h = view.getMeasuredHeight();
			
			if(view instanceof ViewGroup)
			{
				ViewGroup g = (ViewGroup)view;
				int count = g.getChildCount();
				View vg = null;
				for(int i = 0;i < count;i++)
				{				
					vg = g.getChildAt(i);
					vg.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					
					n = vg.getMeasuredWidth() + vg.getPaddingLeft() + vg.getPaddingRight();
					
					if(n > w)
						w = n;
					
					n = vg.getMeasuredHeight() + vg.getPaddingTop() + vg.getPaddingBottom();
					
					if(n > h)
						h = n;
				}
			}
		
			popup.setWidth(w);
			popup.setHeight(h);
		
			popup.setOutsideTouchable(true);
			// Drops the popup 2 px below the favourites button.
			popup.showAsDropDown(imgbtn, 0, 2);
			popup.update();
		}
	}
	
	private void Undo()
	{		
		graffiti.Undo();
	}
	
	/**
	 * Builds the menu popup. soundon is read once here, so the sound item offers the opposite
	 * state: with sound on, it reads "off" and turns sound off. Each item dismisses the menu
	 * through the Menu field.
	 */
	private void ShowMenu()
	{
		final boolean soundon = graffiti.getSound();
		PopupWindow popup = Menu = new PopupWindow(getContext());
		ImageButton imgbtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.Menu);
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		View view = inflater.inflate(R.layout.menu,null);
		TextView textview = (TextView)view.findViewById(R.id.soundtext);
		textview.setText(String.format(getContext().getString(R.string.soundt), soundon ? "off" : "on"));
		textview.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
				if(soundon)
				{
					// commit writes the preference at once, so the next onSurfaceCreated reads the
					// new value.
					prefs.edit().putBoolean("sound", false).commit();
					graffiti.setSound(false);
				}
				else
				{
					prefs.edit().putBoolean("sound", true).commit();
					graffiti.setSound(true);
				}
				Menu.dismiss();				
				Menu = null;
			}
		});
			
		textview = (TextView)view.findViewById(R.id.exporttext);
		textview.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				ExportWall();				
				Menu.dismiss();				
				Menu = null;
			}
		});
		
		textview = (TextView)view.findViewById(R.id.savetext);
		textview.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				// No follow-up actions are passed, so only the save itself happens.
				ShowSaveDialog(null,null);				
				Menu.dismiss();				
				Menu = null;
			}
		});
		
		textview = (TextView)view.findViewById(R.id.newtext);
		textview.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				ShowNewDialog();				
				Menu.dismiss();				
				Menu = null;
			}
		});
		
		textview = (TextView)view.findViewById(R.id.loadtext);
		textview.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				ShowLoadDialog();				
				Menu.dismiss();				
				Menu = null;
			}
		});
		
		popup.setOutsideTouchable(true);
		popup.setContentView(view);
		// Measured the same way as the favourites popup, for the same reason.
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int w = view.getMeasuredWidth() + view.getPaddingLeft() + view.getPaddingRight();
		int h = view.getMeasuredHeight();
		int n;
		
		if(view instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup)view;
			int count = g.getChildCount();
			View vg = null;
			for(int i = 0;i < count;i++)
			{				
				vg = g.getChildAt(i);
				vg.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				
				n = vg.getMeasuredWidth() + vg.getPaddingLeft() + vg.getPaddingRight();
				
				if(n > w)
					w = n;
				
				n = vg.getMeasuredHeight() + vg.getPaddingTop() + vg.getPaddingBottom();
				
				if(n > h)
					h = n;
			}
		}

		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setWidth(w);
		popup.setHeight(h);
	
		popup.setOutsideTouchable(true);
		popup.showAsDropDown(imgbtn, 0, 2);
		popup.update();
	}
	
	/**
	 * Shows the wall chooser through ThreadHandler, so it also works when called from the GL
	 * thread. Touches outside do not close it.
	 */
	public void ShowNewDialog()
	{
		ThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
		        NewDialog newdialog = new NewDialog(getContext());
		        newdialog.setCanceledOnTouchOutside(false);
		        newdialog.setTitle(R.string.choosewall);		       
		        newdialog.setChooseListener(new NewDialog.ChooseListener()
		        {			
					@Override
					public void onChoose(TextureInfo texture)
					{
						try
						{
							// Loads the chosen wall texture from the assets with its offset. On an
							// IOException the wall is left as it was.
							graffiti.LoadWall(getResources().getAssets().open(texture.filename),texture.offset);
							MainActivity.getInstance().findViewById(R.id.scrollbar).setEnabled(true);
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				});
		        newdialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{					
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// The scrollbar is enabled on every dismiss, so it is usable whether or
						// not a wall was chosen.
						MainActivity.getInstance().findViewById(R.id.scrollbar).setEnabled(true);
					}
				});
		        newdialog.show();
            }
        });
	}
	
	/**
	 * Dismisses and clears the menu and favourites popups that are open. A popup that is not open
	 * is left alone.
	 */
	public void Destroy()
	{
		if(Menu != null)
		{
			Log.e("e", "Menu Close");
			Menu.dismiss();
			Menu = null;
		}
		if(FavoritesColor != null)
		{
			FavoritesColor.dismiss();
			FavoritesColor = null;
		}
	}

	/**
	 * Dialog that exports the wall as a PNG. The folder comes from the file browser activity and
	 * the name from a text field. Saving writes <folder>/<name>.png through graffiti.SaveImage.
	 */
	private void ExportWall()
    {
		final View v = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.exportdialog,null);
		
		OnClickListener listener = new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{				
				// The result handler is registered before the browser starts, so the directory
				// chosen with REQUEST_CODE_PICK_DIR fills this dialog's field.
				MainActivity.getInstance().setActivityResHandler(new MainActivity.ActivityRes()
				{					
					@Override
					public void onResult(Intent data)
					{
						// Takes the folder the browser returns. A path that does not exist leaves
						// the field as it was and shows a toast.
						String newDir=data.getStringExtra("androidfilebrowser.directoryPathRet");
						
						if(new File(newDir).exists())
						{
							EditText edittext = (EditText)v.findViewById(R.id.tdir);
			                edittext.setText(newDir); 
						}
						else
						{
							Toast.makeText(getContext(), String.format(getContext().getString(R.string.dirnotexits), newDir), Toast.LENGTH_LONG).show();
						}
					}
				});
				Intent browse = new Intent("androidfilebrowser.SELECT_DIRECTORY_ACTION", null, MainActivity.getInstance(), FileBrowserActivity.class);
				// Browsing starts at the root of external storage.
				browse.putExtra("androidfilebrowser.directoryPath", Environment.getExternalStorageDirectory().getPath());
				MainActivity.getInstance().startActivityForResult(browse, MainActivity.REQUEST_CODE_PICK_DIR);
			}
		};
		
		EditText edittext = (EditText)v.findViewById(R.id.tdir);
		Button btn = (Button)v.findViewById(R.id.tdirbtn);
		btn.setOnClickListener(listener);
		// Tapping the folder field or its button both open the browser.
		edittext.setOnClickListener(listener);
		
		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(getContext());
		dialogbuilder.setTitle(R.string.exportdialog);
		dialogbuilder.setView(v);
		dialogbuilder.setPositiveButton(R.string.save,new DialogInterface.OnClickListener()
		{		
			@Override
			public void onClick(DialogInterface dialog, int which)
			{				
				EditText edittext = (EditText)v.findViewById(R.id.tdir);
				// The folder and the name must both be filled in. Otherwise only a toast is shown,
				// and the dialog still closes, as AlertDialog buttons do.
				if(edittext.getText().length() > 0)
				{
					edittext = (EditText)v.findViewById(R.id.saveinputname);
					if(edittext.getText().length() > 0)
					{
						try 
						{
							String dir = ((EditText)v.findViewById(R.id.tdir)).getText().toString();
							String name = edittext.getText().toString();						
							graffiti.SaveImage(new FileOutputStream(new File(dir,name + ".png")));
						} 						
						catch (FileNotFoundException e) 
						{
							e.printStackTrace();
						}				
					}
					else
					{
						Toast.makeText(getContext(), R.string.nonameselect, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(getContext(), R.string.nodirselect, Toast.LENGTH_LONG).show();
				}
			}
		});
		dialogbuilder.setNegativeButton(android.R.string.cancel,null);
		AlertDialog dialog = dialogbuilder.create();
		dialog.show();
    }
	
	/**
	 * Saves the wall under a typed name into the graffiti folder of external storage.
	 * graffiti.Save writes its data, and then <name>.graffiti holds the JSON header Load reads
	 * back. positive runs after any save attempt, whether or not it succeeded; negative runs on
	 * cancel.
	 */
	public void ShowSaveDialog(final Runnable positive,final Runnable negative)
    {
		final View v = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.savedialog,null);
		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(getContext());
		dialogbuilder.setTitle(R.string.savedialogtitle);
		dialogbuilder.setView(v);
		
		dialogbuilder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
		{		
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				EditText textinput = (EditText)v.findViewById(R.id.saveinputname);
				// With an empty name nothing is saved, and positive is not run.
				if(textinput.getText().length() == 0)
					Toast.makeText(getContext(), R.string.cantsaveinputempty, Toast.LENGTH_LONG).show();
				else
				{
					String filepath = Environment.getExternalStorageDirectory().getPath();
					filepath = filepath + "/graffiti"; 
					File filep = new File(filepath);
					if(!filep.exists())
					{
						Log.e("e", "Mkdirs");
						// Creates the graffiti folder on the first save.
						filep.mkdirs();
					}
					
					String name = textinput.getText().toString();
					try 
					{
						JSONObject savef = new JSONObject();
						// texmap stores the save name itself. Load passes it back with the same
						// folder, so graffiti finds its data by that name.
						savef.put("texmap", name);
						savef.put("wallsize",graffiti.getWallSize());
						savef.put("width", graffiti.getTextureWidth());
						savef.put("height", graffiti.getTextureHeight());
						graffiti.Save(name, filep);
						// The header is written as UTF-8, the charset Load reads it with, and the
						// stream is closed even when the write fails.
						try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(filep,name + ".graffiti"))))
						{
							out.write(savef.toString().getBytes("UTF-8"));
						}
						// Reached only when both writes succeeded, since any exception skips past
						// it.
						Toast.makeText(getContext(), R.string.successfullysave, Toast.LENGTH_SHORT).show();
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					
					if(positive != null)					
						positive.run();
				}
			}
		});
		dialogbuilder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener()
		{		
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(negative != null)
					negative.run();
			}
		});
		AlertDialog dialog = dialogbuilder.create();
		dialog.show();
    }
	
	/**
	 * Reads the JSON header of a save file and passes its wall size, width, height and texmap name
	 * to graffiti.Load with the folder. A missing file or field is caught and printed, and nothing
	 * is loaded.
	 */
	private void Load(String name)
	{
		String filepath = Environment.getExternalStorageDirectory().getPath();
		filepath = filepath + "/graffiti";
		try
		{
			// name comes from the load list, so it already ends in ".graffiti".
			JSONObject savef = new JSONObject(getStringFromFile(filepath + "/" + name));		
			graffiti.Load(savef.getInt("wallsize"), savef.getInt("width"), savef.getInt("height"), savef.getString("texmap"),new File(filepath));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the stream line by line and adds "\n" after each line, including the last. That extra
	 * whitespace does not affect JSON parsing.
	 */
	private static String convertStreamToString(InputStream is) throws Exception
	{
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    
	    while((line = reader.readLine()) != null)
	    {
	      sb.append(line).append("\n");
	    }
	    
	    return sb.toString();
	}
	
	/**
	 * Reads a whole file into a string for JSON parsing.
	 */
	private static String getStringFromFile(String filePath) throws Exception
	{
	    File fl = new File(filePath);
	    FileInputStream fin = new FileInputStream(fl);
	    String ret = convertStreamToString(fin);
	    fin.close();        
	    return ret;
	}
	
	/**
	 * Lists the .graffiti files in the save folder, skipping directories. A missing folder gives
	 * an empty list. Tapping a name loads it and closes the dialog, which has no buttons.
	 */
	public void ShowLoadDialog()
	{
		LinkedList<String> listfiles = new LinkedList<String>();
		String filepath = Environment.getExternalStorageDirectory().getPath();
		filepath = filepath + "/graffiti";
		File f = new File(filepath);
		if(f.exists())
		{
			// listFiles returns null if the directory cannot be read; nothing is listed then.
			File files[] = f.listFiles();
			if(files == null)
				files = new File[0];
			for(File file : files)
			{
				if(!file.isDirectory())
				{
					if(file.getName().endsWith(".graffiti"))
					{
						listfiles.add(file.getName());
					}
				}
			}
		}
		
		final View v = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.loaddialog,null);
		
		ListView listview = (ListView)v.findViewById(R.id.listfileview);
		// Names keep the order listFiles returned them in. That order is not sorted.
		ArrayAdapter<String> stradapter = new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,listfiles.toArray(new String[listfiles.size()]));
		listview.setAdapter(stradapter);
				
		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(getContext());
		dialogbuilder.setTitle(R.string.load);    
		dialogbuilder.setView(v);      
		final AlertDialog dialog = dialogbuilder.create();
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int itempos,long arg3)
			{						
				String itemname = (String)adapter.getItemAtPosition(itempos);
				Load(itemname);
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Toggles the toolbar. Collapsing hides the seven action buttons and pins the bar to the right
	 * edge at its content width. The HiddeBar and scroll buttons stay visible. Expanding reverses
	 * every step.
	 */
	private void ShowOrHideBar()
	{
		if(!barhidden)
		{
			ImageButton imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.SprayColor);
			imagebtn.setVisibility(View.GONE);
			imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.TexturePattern);
			imagebtn.setVisibility(View.GONE);
			imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.ZoomIn);
			imagebtn.setVisibility(View.GONE);
			imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.ZoomOut);
			imagebtn.setVisibility(View.GONE);
			imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.Undo);
			imagebtn.setVisibility(View.GONE);
			imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.FavoritesColor);
			imagebtn.setVisibility(View.GONE);
			imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.Menu);
			imagebtn.setVisibility(View.GONE);
			
			HorizontalScrollView hsview = (HorizontalScrollView)MainActivity.getInstance().findViewById(R.id.scrollbar);
			
			RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams)hsview.getLayoutParams();
			lparams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			// LEFT is cleared (0) because both rules set together would stretch the bar to full
			// width.
			lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
			lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
			hsview.setLayoutParams(lparams);
			
			barhidden = true;
			
			((ImageButton)MainActivity.getInstance().findViewById(R.id.HiddeBar)).setImageResource(R.drawable.maximized);
		}
		else
		{
			ImageButton imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.SprayColor);
			imagebtn.setVisibility(View.VISIBLE);
			imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.TexturePattern);
			imagebtn.setVisibility(View.VISIBLE);
			imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.ZoomIn);
			imagebtn.setVisibility(View.VISIBLE);
			imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.ZoomOut);
			imagebtn.setVisibility(View.VISIBLE);
			imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.Undo);
			imagebtn.setVisibility(View.VISIBLE);
			imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.FavoritesColor);
			imagebtn.setVisibility(View.VISIBLE);
			imagebtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.Menu);
			imagebtn.setVisibility(View.VISIBLE);
			
			HorizontalScrollView hsview = (HorizontalScrollView)MainActivity.getInstance().findViewById(R.id.scrollbar);
			
			RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams)hsview.getLayoutParams();
			// The bar goes back to full width, anchored to the left edge, and the right rule is
			// cleared for the same reason as when collapsing.
			lparams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
			lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
			hsview.setLayoutParams(lparams);
			
			barhidden = false;
			
			((ImageButton)MainActivity.getInstance().findViewById(R.id.HiddeBar)).setImageResource(R.drawable.minimized);
		}
	}

	/**
	 * Renders SelectedPattern's asset as an opaque preview. Each pixel that is not fully opaque is
	 * foreground blended over background by that pixel's alpha. Opaque pixels are copied as they
	 * are.
	 */
	private void setImagePattern(ImageButton imgbtn,int backgroundcolor,int foregroundcolor)
	{
	    Bitmap blackandwhite;
		
		// The asset stream is closed when the block ends, even after an exception.
		try (InputStream is = getResources().getAssets().open("spray/" + SelectedPattern.file))
		{
			blackandwhite = BitmapFactory.decodeStream(is);
			
			// Made mutable like the colour button's bitmap. The pixels are only read, though, and
			// written to output.
			if(!blackandwhite.isMutable())
				blackandwhite = blackandwhite.copy(blackandwhite.getConfig(), true);
			
			int w = blackandwhite.getWidth();
			int h = blackandwhite.getHeight();
			
			Bitmap output = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
			
			// These shifts take bytes 24, 16 and 8 of backgroundcolor, one byte higher than the
			// foreground ones below. With Color.WHITE every channel is 255, so the background is white.
			int backgroundred = (backgroundcolor >> 24) & 0xFF;
			int backgroundgreen = (backgroundcolor >> 16) & 0xFF;
			int backgroundblue = (backgroundcolor >> 8) & 0xFF;
			int outputRed;
			int outputGreen;
			int outputBlue;
			float bgAlpha = 1.0f;
			
			for(int i = 0;i < h;i++)
			{
				for(int j = 0;j < w;j++)
				{
					int color = blackandwhite.getPixel(j, i);							
					int alpha = (color >> 24) & 0xFF;
					
					// The foreground channels are the same for every pixel. A source pixel only
					// contributes its alpha. For example, with a white background and black
					// foreground, alpha 0 gives 255 (white) and alpha 128 gives 127.
					int red = (foregroundcolor >> 16) & 0xFF;
					int green = (foregroundcolor >> 8) & 0xFF;
					int blue = (foregroundcolor) & 0xFF;						
					
					if(alpha < 255)
					{
						float redB = (backgroundred / 255.f);
						float greenB = (backgroundgreen / 255.f);
						float blueB = (backgroundblue / 255.f);
							
						float srcAlpha = (alpha / 255.f);
						float srcRedF = (red / 255.f);
						float srcGreenF = (green / 255.f);
						float srcBlueF = (blue / 255.f);					
						
						outputRed = (int)((srcAlpha * srcRedF + (1.f - srcAlpha) * bgAlpha * redB) * 255.f);
			        	outputGreen = (int)((srcAlpha * srcGreenF + (1.f - srcAlpha) * bgAlpha * greenB) * 255.f);
			        	outputBlue = (int)(((srcAlpha * srcBlueF + (1.f - srcAlpha) * bgAlpha * blueB)) * 255.f);
			                       
			        	output.setPixel(j, i, 0xff000000 | (outputRed << 16) | (outputGreen << 8) | (outputBlue));
					}
					else
						output.setPixel(j, i, color);
				}
			}		
			
			// Border fix
			
			final int color = Color.BLACK;
			
			// Sets three pixels at each corner to black. This needs the bitmap to be at least 2 by
			// 2.
			output.setPixel(1, 0, color);
			output.setPixel(0, 0, color);				
			output.setPixel(0, 1, color);
			output.setPixel(w - 2, 0, color);
			output.setPixel(w - 1, 0, color);				
			output.setPixel(w - 1, 1, color);
			output.setPixel(1, h - 1, color);
			output.setPixel(0, h - 1, color);				
			output.setPixel(0, h - 2, color);
			output.setPixel(w - 2, h - 1, color);
			output.setPixel(w - 1, h - 1, color);				
			output.setPixel(w - 1, h - 2, color);
			
			imgbtn.setImageBitmap(output);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens a new pattern dialog with both lists (spray as type 0, texture as type 1) and the
	 * current alpha and size. A chosen pattern updates the preview and the graffiti spray, and
	 * alpha and size changes apply at once.
	 */
	private void SelectTexturePattern()
	{		
		final CasePattern casepattern = new CasePattern(getContext());
		casepattern.initSpray(Sprayfiles, 0);		
		casepattern.initSpray(TextureSprayfiles, 1);
		casepattern.setSprayAlpha(graffiti.getSprayAlpha());
		casepattern.setSpraySize(graffiti.getSpraySize());
		
		casepattern.setCasePatternListener(new CasePattern.CasePatternListener()
		{			
			@Override
			public void onChoosePattern(SprayFiles sf, int type)
			{
				try
				{
					PatternType = type;
					SelectedPattern = sf;
					Log.e("e", "Set " + SelectedPattern.file);
					ImageButton imgbtn = (ImageButton)MainActivity.getInstance().findViewById(R.id.TexturePattern);
	            	setImagePattern(imgbtn,Color.WHITE,Color.BLACK);
	            	// The spray bitmap is loaded after the fields are updated, so an IOException
	            	// here still leaves the new pattern in the preview.
	            	graffiti.setSprayBitmap(getResources().getAssets().open("spray/" + SelectedPattern.file));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onAlphaChange(int newvalue)
			{
				graffiti.setAlpha(newvalue);
			}

			@Override
			public void onSizeChange(int newvalue) 
			{
				graffiti.setSpraySize(newvalue);
			}
		});
		
		casepattern.setPatternType(PatternType);
		casepattern.setSelectedPattern(SelectedPattern);
		
		casepattern.setOnDismissListener(new DialogInterface.OnDismissListener()
		{							
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				// The dialog's state is saved on each dismiss.
				PatternDialogInstance = casepattern.onSaveInstanceState();
			}
		});
		
		casepattern.setOnShowListener(new DialogInterface.OnShowListener()
		{					
			@Override
			public void onShow(DialogInterface dialog)
			{
				// Runs at show time, after the setters above, so the saved state is applied last.
				if(PatternDialogInstance != null)
					casepattern.onRestoreInstanceState(PatternDialogInstance);
			}
		});
		
		casepattern.show();
	}
	
	/**
	 * Reads the whole stream as UTF-8, up to bufferSize characters per read, until read returns
	 * -1. The reader is closed in finally. On an error the text read so far is returned. For
	 * example, a 2500-character asset with 1024 may take reads of 1024, 1024 and 452.
	 */
	private static String InputStreamToStr(InputStream is,int bufferSize) 
	{
		final char[] buffer = new char[bufferSize];
	    final StringBuilder out = new StringBuilder();
	    try
	    {
	    	final Reader in = new InputStreamReader(is, "UTF-8");
	    	try
	    	{
		    	for (;;)
		    	{
			        int rsz = in.read(buffer, 0, buffer.length);
			        
			        if (rsz < 0)
			        {
			        	break;
			        }
			        
			        out.append(buffer, 0, rsz);
		    	}
	    	}
	    	finally
	    	{
	    		in.close();
	    	}
	    }
	    catch (UnsupportedEncodingException ex)
	    {
	    	ex.printStackTrace();
	    } 
	    catch (IOException ex)
	    {
	    	ex.printStackTrace();
	   	}
	    return out.toString();
	}
}
