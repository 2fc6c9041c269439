/*
 * Checks the screen right after start. The wall chooser dialog is open with three wall choices,
 * and two walls of 128 pixels each are loaded in the colour of a bare wall.
 */
package to.pelrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startOpensTheWallChooserWithWallOneLoadedIntoTwoWalls() throws Exception {
		MainActivity activity = Screen.start();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof NewDialog);
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.choosewall), org.robolectric.Shadows.shadowOf(dialog).getTitle());
		assertEquals(3, ((LinearLayout) dialog.findViewById(R.id.hlinear)).getChildCount());

		Graffiti graffiti = Screen.graffiti(activity);
		// Wall one is loaded as two walls, which the export places side by side.
		assertEquals(2, graffiti.getWallSize());
		Bitmap walls = Screen.walls(graffiti);
		assertEquals(2 * 128, walls.getWidth());
		// The same pixel is checked on both walls, which sit 128 columns apart.
		assertEquals(0xFFC8C8C8, walls.getPixel(10, 10));
		assertEquals(0xFFC8C8C8, walls.getPixel(128 + 10, 10));
	}
}
