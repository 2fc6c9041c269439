/*
 * Drives the pattern dialog from the toolbar's pattern button. Each test opens it through open,
 * then reads its radio buttons, bars and list backgrounds, the button's image, and Graffiti's
 * getters or private bitmap. A chosen list entry has the SELECTED background and every other entry
 * is white.
 */
package to.pelrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PatternTest {
	private static final int SELECTED = 0xFF33B5E5;

	/**
	 * Screen.click idles the main looper after the click, so the dialog the button opens is
	 * already the latest one when this returns.
	 */
	private static CasePattern open(MainActivity activity) {
		Screen.click(activity, R.id.TexturePattern);
		return (CasePattern) ShadowDialog.getLatestDialog();
	}

	/**
	 * Reads the background colour of the list entry at index; the cast fails if the entry's
	 * background is not a plain colour.
	 */
	private static int background(CasePattern dialog, int index) {
		return ((ColorDrawable) ((LinearLayout) dialog.findViewById(R.id.patternlist)).getChildAt(index).getBackground()).getColor();
	}

	/** (9, 9) lies inside the square of tex1 and outside the round spray2 that the app starts with. */
	private static int buttonPixel(MainActivity activity) {
		return ((BitmapDrawable) ((ImageButton) activity.findViewById(R.id.TexturePattern)).getDrawable()).getBitmap().getPixel(9, 9);
	}

	@Test
	public void chooseTextureAlphaAndSizeThroughThePatternButton() throws Exception {
		MainActivity activity = Screen.start();
		// A recreated GL surface sets the toolbar up again without listing the patterns twice.
		Screen.glview(activity).onSurfaceCreated(null, null);
		// Lets work queued on the main thread by the second surface creation finish before the
		// toolbar is read.
		Screen.idle();
		Graffiti graffiti = Screen.graffiti(activity);
		assertEquals(Color.WHITE, buttonPixel(activity));
		CasePattern dialog = open(activity);
		// Still two entries, although the surface was created twice: once in Screen.start and once
		// above.
		assertEquals(2, ((LinearLayout) dialog.findViewById(R.id.patternlist)).getChildCount());
		assertTrue(((RadioButton) dialog.findViewById(R.id.patternspray)).isChecked());
		// In spray mode the entry at index 1 starts chosen.
		assertEquals(SELECTED, background(dialog, 1));

		// Switching to texture mode refills the list, and no texture is chosen yet, so entry 0 is
		// still white.
		dialog.findViewById(R.id.patterntexture).performClick();
		LinearLayout list = (LinearLayout) dialog.findViewById(R.id.patternlist);
		assertEquals(Color.WHITE, background(dialog, 0));
		list.getChildAt(0).performClick();
		((SeekBar) dialog.findViewById(R.id.patternalpha)).setProgress(100);
		((SeekBar) dialog.findViewById(R.id.patternsize)).setProgress(39);

		// Choosing an entry and moving the bars leave the dialog open.
		assertTrue(dialog.isShowing());
		assertEquals(SELECTED, background(dialog, 0));
		assertEquals(Color.WHITE, background(dialog, 1));
		// The toolbar button now shows the texture: pixel (9, 9) has turned from white to black.
		assertEquals(Color.BLACK, buttonPixel(activity));
		Bitmap tex1 = BitmapFactory.decodeStream(activity.getAssets().open("spray/tex1.png"));
		assertTrue(tex1.sameAs((Bitmap) Screen.field(Graffiti.class, "SprayBitmapNormal", graffiti)));
		assertEquals(100, graffiti.getSprayAlpha());
		// Size is the bar's progress plus one, so progress 39 gives 40.
		assertEquals(40, graffiti.getSpraySize());
	}

	@Test
	public void reopensWithTheListAndBarsAsLeft() throws Exception {
		MainActivity activity = Screen.start();
		CasePattern dialog = open(activity);
		// Only shown, not chosen: the texture list comes back from the saved state alone.
		dialog.findViewById(R.id.patterntexture).performClick();
		((SeekBar) dialog.findViewById(R.id.patternalpha)).setProgress(70);
		((SeekBar) dialog.findViewById(R.id.patternsize)).setProgress(9);
		dialog.dismiss();
		Screen.idle();

		// Each click builds a new dialog, and its state comes from what the dismissed one left.
		CasePattern again = open(activity);
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());
		assertTrue(((RadioButton) again.findViewById(R.id.patterntexture)).isChecked());
		assertEquals(2, ((LinearLayout) again.findViewById(R.id.patternlist)).getChildCount());
		// Both entries are white because the chosen pattern is still the spray one, so the texture
		// list marks nothing.
		assertEquals(Color.WHITE, background(again, 0));
		assertEquals(Color.WHITE, background(again, 1));
		assertEquals(70, ((SeekBar) again.findViewById(R.id.patternalpha)).getProgress());
		assertEquals(9, ((SeekBar) again.findViewById(R.id.patternsize)).getProgress());
	}

	@Test
	public void sizeBarAtItsLowestGivesSizeOne() throws Exception {
		MainActivity activity = Screen.start();
		((SeekBar) open(activity).findViewById(R.id.patternsize)).setProgress(0);
		// Progress 0 maps to size 1, so the bar never sets a zero size.
		assertEquals(1, Screen.graffiti(activity).getSpraySize());
	}
}
