package to.pelrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PaintTest {
	/**
	 * Colours as SaveImage exports them: untouched wall 1, the spray the app starts with,
	 * untouched wall 3.
	 */
	private static final int WALL = 0xFFC8C8C8;
	private static final int SPRAY = 0xFFFDD61F;
	private static final int WALL3 = 0xFF7896B4;

	@Test
	public void sprayPaintsUnderTheTouchAndAcrossTheWallEdgeWithSound() throws Exception {
		// The device's media service would know the asset; Robolectric needs to be told.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		MainActivity activity = Screen.start();
		Graffiti graffiti = Screen.graffiti(activity);
		// Full opacity makes a painted pixel equal SPRAY exactly instead of a blend with the wall.
		graffiti.setAlpha(255);
		GLView glview = Screen.glview(activity);

		// Three quarters across the screen is column 53 of the right wall; mid-height is row 64.
		assertFalse(interstitialShown(activity));
		Screen.touch(glview, MotionEvent.ACTION_DOWN, 600, 240);
		// The first touch on the painting also brings up the interstitial.
		assertTrue(interstitialShown(activity));
		MediaPlayer audio = audio(graffiti);
		assertNotNull(audio);
		// The player only shows STARTED after the main looper has run.
		Screen.idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio).getState());
		Screen.touch(glview, MotionEvent.ACTION_UP, 600, 240);
		// Lifting the finger ends the player and clears the field, so each stroke gets a new one.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(audio).getState());
		assertNull(audio(graffiti));

		Bitmap walls = Screen.walls(graffiti);
		// The export puts the walls side by side, 128 columns each, so 128 + x is column x of the
		// right wall.
		assertEquals(SPRAY, walls.getPixel(128 + 53, 64));
		// Column 80 lies beyond the stamp around column 53, and column 127 is the left wall's last
		// one.
		assertEquals(WALL, walls.getPixel(128 + 80, 64));
		assertEquals(WALL, walls.getPixel(127, 64));

		// Just right of the centre is the right wall's left edge: the stamp spills onto the left
		// wall's last columns, and nowhere else on it.
		Screen.touch(glview, MotionEvent.ACTION_DOWN, 402, 240);
		Screen.touch(glview, MotionEvent.ACTION_UP, 402, 240);
		walls = Screen.walls(graffiti);
		assertEquals(SPRAY, walls.getPixel(128 + 1, 64));
		assertEquals(SPRAY, walls.getPixel(127, 64));
		// Column 120 is painted too, so the spill reaches at least 8 columns (120 to 127) into the
		// left wall.
		assertEquals(SPRAY, walls.getPixel(120, 64));
		// Column 0 of the left wall stays untouched on every row.
		for (int y = 0; y < 128; y++) {
			assertEquals(WALL, walls.getPixel(0, y));
		}
	}

	@Test
	public void undoRestoresTheWallsFromBeforeTheLastStroke() throws Exception {
		MainActivity activity = Screen.start();
		Graffiti graffiti = Screen.graffiti(activity);
		graffiti.setSound(false);
		GLView glview = Screen.glview(activity);
		Screen.touch(glview, MotionEvent.ACTION_DOWN, 600, 240);
		Screen.touch(glview, MotionEvent.ACTION_UP, 600, 240);
		Bitmap first = Screen.walls(graffiti);

		Screen.touch(glview, MotionEvent.ACTION_DOWN, 402, 200);
		Screen.touch(glview, MotionEvent.ACTION_MOVE, 500, 200);
		Screen.touch(glview, MotionEvent.ACTION_UP, 500, 200);
		assertFalse(first.sameAs(Screen.walls(graffiti)));

		Screen.click(activity, R.id.Undo);
		assertTrue(first.sameAs(Screen.walls(graffiti)));
	}

	@Test
	public void touchesPaintUnderTheFingerOnAGappedWallAndZoomedInAndNotBesideTheWalls() throws Exception {
		MainActivity activity = Screen.start();
		Graffiti graffiti = Screen.graffiti(activity);
		graffiti.setSound(false);
		graffiti.setAlpha(255);
		GLView glview = Screen.glview(activity);

		// A wide phone shows space beside the two walls; a touch there paints nothing.
		glview.onSurfaceChanged(null, 2400, 1080);
		Bitmap before = Screen.walls(graffiti);
		stroke(glview, 2390, 540);
		stroke(glview, 10, 540);
		assertTrue(before.sameAs(Screen.walls(graffiti)));

		// Wall 3 has a gap of 0.2 between its walls; 760 px is 1.5 units into the right wall: column 96.
		glview.onSurfaceChanged(null, Screen.WIDTH, Screen.HEIGHT);
		((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.hlinear)).getChildAt(2).performClick();
		stroke(glview, 760, 240);
		Bitmap walls = Screen.walls(graffiti);
		assertEquals(SPRAY, walls.getPixel(128 + 104, 64));
		assertEquals(WALL3, walls.getPixel(128 + 80, 64));

		// Zoomed in to twice the size, (600, 120) lies half as far from the centre: column 27, row 80.
		for (int i = 0; i < 10; i++) {
			graffiti.ZoomIn();
		}
		stroke(glview, 600, 120);
		walls = Screen.walls(graffiti);
		assertEquals(SPRAY, walls.getPixel(128 + 27, 80));
		assertEquals(WALL3, walls.getPixel(128 + 53, 96));
	}

	private static void stroke(GLView glview, float x, float y) {
		Screen.touch(glview, MotionEvent.ACTION_DOWN, x, y);
		Screen.touch(glview, MotionEvent.ACTION_UP, x, y);
	}

	private static MediaPlayer audio(Graffiti graffiti) throws Exception {
		return (MediaPlayer) Screen.field(Graffiti.class, "audio", graffiti);
	}

	private static boolean interstitialShown(MainActivity activity) throws Exception {
		return (Boolean) Screen.field(MainActivity.class, "interstitialshown", activity);
	}
}
