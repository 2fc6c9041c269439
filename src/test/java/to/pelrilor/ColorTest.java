package to.pelrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import to.colorpicker.ColorPickerPanelView;
import to.colorpicker.ColorPickerView;

/**
 * The spray colour picked on the colour picker, and the favourite colours.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorTest {

	/** Opens the picker from the toolbar, touches hue, saturation and value on it and returns the dialog. */
	private static Dialog pick(MainActivity activity, float hue, float sat, float val) {
		Screen.click(activity, R.id.SprayColor);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ColorPickerView picker = (ColorPickerView) dialog.findViewById(R.id.color_picker_view);
		float offset = picker.getDrawingOffset();
		// This holds only while the alpha bar is hidden. Then the height is the square's side plus
		// the offset above and below.
		float side = picker.getHeight() - 2 * offset;
		// One pixel inside the right edge of the hue bar, at the height matching the hue.
		tap(picker, picker.getWidth() - offset - 1, offset + hue / 360 * side);
		// Value falls downward, hence 1 - val.
		tap(picker, offset + sat * side, offset + (1 - val) * side);
		return dialog;
	}

	private static void tap(View view, float x, float y) {
		Screen.touch(view, MotionEvent.ACTION_DOWN, x, y);
		Screen.touch(view, MotionEvent.ACTION_UP, x, y);
	}

	private static int tint(MainActivity activity) {
		Bitmap bitmap = ((BitmapDrawable) ((ImageButton) activity.findViewById(R.id.SprayColor)).getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() * 120 / 210);
	}

	/** Opens the favourites popup from the toolbar and returns its first row. */
	private static TableRow favourites(MainActivity activity) {
		Screen.click(activity, R.id.FavoritesColor);
		PopupWindow popup = Screen.latestPopup();
		assertTrue(popup.isShowing());
		// Only the first row of the table is returned.
		return (TableRow) ((TableLayout) popup.getContentView().findViewById(R.id.colortable)).getChildAt(0);
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		Screen.idle();
	}

	@Test
	public void aColourPickedByTouchIsAppliedToTheSprayAndTintsItsButton() throws Exception {
		MainActivity activity = Screen.start();
		Dialog dialog = pick(activity, 180, 0.25f, 0.5f);
		int colour = Color.HSVToColor(new float[] {180, 0.25f, 0.5f});
		assertEquals(colour, ((ColorPickerPanelView) dialog.findViewById(R.id.new_color_panel)).getColor());

		click(dialog, R.id.colorapplybtn);
		assertFalse(dialog.isShowing());
		assertEquals(colour, Screen.graffiti(activity).getSprayColor());
		assertEquals(colour, tint(activity));
	}

	@Test
	public void aTouchChangesOnlyThePanelItBeganOnAndTheAlphaBarShowsWhenAsked() throws Exception {
		MainActivity activity = Screen.start();
		Dialog dialog = pick(activity, 90, 0.5f, 0.5f);
		ColorPickerView picker = (ColorPickerView) dialog.findViewById(R.id.color_picker_view);
		float offset = picker.getDrawingOffset();
		float side = picker.getHeight() - 2 * offset;

		// Dragged from the square past its top right corner, across the hue bar: full saturation and value, same hue.
		Screen.touch(picker, MotionEvent.ACTION_DOWN, offset + side / 2, offset + side / 2);
		// The touch began on the square, so moving over the hue bar changes only saturation and
		// value. Both are clamped to 1 past the corner.
		Screen.touch(picker, MotionEvent.ACTION_MOVE, picker.getWidth(), 0);
		Screen.touch(picker, MotionEvent.ACTION_UP, picker.getWidth(), 0);
		int colour = Color.HSVToColor(new float[] {90, 1, 1});
		assertEquals(colour, picker.getColor());
		// Between the square and the hue bar nothing is picked.
		tap(picker, offset + side + 2, offset + side / 2);
		assertEquals(colour, picker.getColor());
		// Shown, the alpha bar below runs from transparent at the left to opaque at the right.
		picker.setAlphaSliderVisible(true);
		Screen.idle();
		// Once the bar is shown the view grows, and this point lies in the alpha bar. The bar is
		// centred in the view, so fx = 0.5 and alpha = round(127.5) = 128 = 0x80.
		tap(picker, picker.getWidth() / 2f, picker.getHeight() - offset - 1);
		assertEquals(colour & 0x80ffffff, picker.getColor());
	}

	@Test
	public void favouritesAreAddedReplacedAndPickedFromThePopup() throws Exception {
		MainActivity activity = Screen.start();
		// Two colours are saved as favourites. Each save also applies the colour to the spray.
		click(pick(activity, 0, 0.5f, 0.5f), R.id.favbtn);
		click(pick(activity, 90, 0.5f, 0.5f), R.id.favbtn);
		int second = Color.HSVToColor(new float[] {90, 0.5f, 0.5f});
		assertEquals(second, Screen.graffiti(activity).getSprayColor());

		// The two favourites and the free white slot; the first is picked to be replaced.
		Dialog dialog = pick(activity, 270, 0.5f, 0.5f);
		TableRow swatches = (TableRow) ((TableLayout) dialog.findViewById(R.id.replacecolortable)).getChildAt(0);
		// Two favourites plus one free slot.
		assertEquals(3, swatches.getChildCount());
		swatches.getChildAt(0).performClick();
		click(dialog, R.id.favbtn);
		int third = Color.HSVToColor(new float[] {270, 0.5f, 0.5f});
		assertEquals(third, Screen.graffiti(activity).getSprayColor());

		TableRow favourites = favourites(activity);
		// The popup lists only the two favourites, not the free slot.
		assertEquals(2, favourites.getChildCount());
		favourites.getChildAt(1).performClick();
		// Picking a favourite closes the popup.
		assertFalse(Screen.latestPopup().isShowing());
		assertEquals(second, Screen.graffiti(activity).getSprayColor());
		assertEquals(second, tint(activity));
		// The replacing colour took the first place.
		favourites(activity).getChildAt(0).performClick();
		assertEquals(third, Screen.graffiti(activity).getSprayColor());
	}

	@Test
	public void withoutFavouritesTheFavouritesButtonSaysSo() throws Exception {
		MainActivity activity = Screen.start();
		Screen.click(activity, R.id.FavoritesColor);
		assertEquals(activity.getString(R.string.nofavcolor), ShadowToast.getTextOfLatestToast());
	}
}
