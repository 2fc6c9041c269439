package to.pelrilor;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: MainActivity through its lifecycle, the GL thread's part, then what the screen shows.
 * Run by the README's start command; it lies outside surefire's test name patterns.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Screen.start();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The title of the dialog open after start.
		System.out.println("Open dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle());
		LinearLayout walls = (LinearLayout) dialog.findViewById(R.id.hlinear);
		for (int i = 0; i < walls.getChildCount(); i++) {
			Bitmap preview = ((BitmapDrawable) ((ImageView) walls.getChildAt(i)).getDrawable()).getBitmap();
			// Walls are numbered from 1; the mask drops alpha so %06X prints only RGB.
			System.out.println(String.format("Wall %d: %dx%d preview, colour #%06X", i + 1, preview.getWidth(), preview.getHeight(), preview.getPixel(0, 0) & 0xFFFFFF));
		}
	}
}
