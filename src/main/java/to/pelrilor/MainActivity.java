/*
 * Hosts the app's main screen. onCreate makes the window fullscreen and keeps the screen on, loads
 * the layout, starts loading a banner ad and an interstitial ad, and sets up the privacy notice. A
 * static instance reference lets other code reach the activity. Through it, that code registers a
 * GLView with setGL and an ActivityRes handler, which receives the Intent from successful results
 * with request code 2. Pressing back asks whether to save, and every answer leads to
 * FeedbackWindow. On the first exit that shows a rating prompt; on later exits an AppBrain
 * interstitial is offered and the activity finishes.
 */
package to.pelrilor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import notification.privacy.com.privacynotification.Privacy;

public class MainActivity extends Activity {

	/**
	 * Request code that onActivityResult accepts; results sent with any other code are ignored.
	 */
	public static final int REQUEST_CODE_PICK_DIR = 2;
	private GLView glview;
	private ActivityRes activityres;
	private InterstitialAd interstitial;
	/**
	 * Set the first time the interstitial is shown, so showAd displays it at most once per
	 * activity instance.
	 */
	private boolean interstitialshown;
	/**
	 * Most recently created activity, assigned at the start of onCreate; getInstance returns null
	 * before any onCreate has run.
	 */
	private static MainActivity instance;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MainActivity.instance = this;
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		
		{
			ImageButton imgb = (ImageButton) MainActivity.this.findViewById(R.id.SprayColor);
			imgb.setBackgroundColor(Color.BLACK);
		
		}
		findViewById(R.id.scrollbar).setEnabled(false);
		AdView adView = (AdView) this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    
	    // The interstitial loads asynchronously, so showAd checks isLoaded rather than assuming it
	    // is ready.
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
	    AdRequest adRequest2 = new AdRequest.Builder().build();
	    interstitial.loadAd(adRequest2);
	    
	    Privacy.init(this, R.string.app_name, Privacy.LAYOUT_BOTTOM);
	}
	
	public void showAd(){
		// Does nothing while the ad is still loading, and nothing once it has already been shown;
		// a call that finds it unloaded is not retried.
		if (!this.interstitialshown && interstitial.isLoaded()){
			this.interstitialshown = true;
			interstitial.show();
		}
	}

	public void setActivityResHandler(ActivityRes l) {
		activityres = l;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results arriving while no handler is registered are dropped
		// silently.
		if (requestCode == REQUEST_CODE_PICK_DIR && resultCode == Activity.RESULT_OK) {
			if (activityres != null)
				activityres.onResult(data);
		}
	}
	
	@Override
	public void onDestroy() { 
		// glview stays null until setGL is called, so the destroy step is skipped in that case.
		if (glview != null){
			Log.e("e", "Glview destroy");
			glview.Destroy();
		}
		Privacy.destroy();
		super.onDestroy();
	}
	
	interface ActivityRes {
		public void onResult(Intent i);
	}


	public static MainActivity getInstance(){
		return MainActivity.instance;
	}

	public void setGL(GLView glView) {
		this.glview = glView;
	}
	
	/** Shows the rating dialog on the first exit only; returns true if it was shown. */
	private boolean FeedbackWindow(){
		boolean handled = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key defaults to true, so the first call after install takes the prompt branch.
		boolean isfirst = prefs.getBoolean("firststart", true);
		if (isfirst){
			// The flag is cleared with commit before the dialog appears, so later exits skip the
			// prompt even if this one is dismissed without pressing a button.
			prefs.edit().putBoolean("firststart", false).commit();
			AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
			dialogbuilder.setTitle(R.string.commenttitle);
			dialogbuilder.setMessage(R.string.commentmessage);
			dialogbuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String appName = MainActivity.this.getApplicationContext().getPackageName(); 
					// Tries the market: scheme first; if no app handles it,
					// ActivityNotFoundException falls back to the web store URL. Both branches
					// then finish the activity.
					try {
						MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
						AppBrain.getAds().maybeShowInterstitial(MainActivity.this);
						MainActivity.this.finish();
					} catch (ActivityNotFoundException anfe) {
						MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
						AppBrain.getAds().maybeShowInterstitial(MainActivity.this);
						MainActivity.this.finish();
					}
				}
			});
			dialogbuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppBrain.getAds().maybeShowInterstitial(MainActivity.this);
					MainActivity.this.finish();
				}
			});
			AlertDialog dialog = dialogbuilder.create();
			dialog.show();
			// A true result tells callers not to finish, because the dialog buttons finish the
			// activity themselves.
			handled = true;
		}
		return handled;
	}
	

	@Override
	public void onBackPressed (){
		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
		dialogbuilder.setTitle(R.string.wantsave);
		dialogbuilder.setMessage(R.string.dosave);
		dialogbuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int whichButton) { 
            	// One Runnable is passed as both arguments, so the same exit flow runs whichever
            	// callback GLView invokes.
            	Runnable r = new Runnable(){
            		public void run(){
    	            	boolean handled = FeedbackWindow();
    	            	if (!handled){
    	            		AppBrain.getAds().maybeShowInterstitial(MainActivity.this);
    	            		MainActivity.this.finish();
    	            	}
            		}
            	};
            	glview.ShowSaveDialog(r, r);
            }
        });
		dialogbuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean handled = FeedbackWindow();
            	if (!handled){
            		AppBrain.getAds().maybeShowInterstitial(MainActivity.this);
            		MainActivity.this.finish();
            	}
			}
		});
		AlertDialog dialog = dialogbuilder.create();
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false suppresses the options menu entirely.
		return false;
	}

}
