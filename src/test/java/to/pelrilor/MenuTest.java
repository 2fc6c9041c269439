/*
 * Exercises the toolbar menu of MainActivity through its popup. The sound item toggles Graffiti's
 * sound and the sound preference, and New opens a wall chooser whose third entry loads a coloured
 * wall. Save and Load write and read a drawing under graffiti/ on external storage. The save test
 * paints, saves, paints again and loads back, checking the walls pixel by pixel. It also checks
 * the GL texture names, a wall file cut short and a name outside Latin-1.
 */
package to.pelrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void soundTurnsOffAndOnFromTheMenuAndIsKept() throws Exception {
		MainActivity activity = Screen.start();
		Graffiti graffiti = Screen.graffiti(activity);
		assertTrue(graffiti.getSound());

		TextView sound = item(activity, R.id.soundtext);
		// The label names the action the item will take, so with sound on it reads Sound off.
		assertEquals("Sound off", sound.getText().toString());
		sound.performClick();
		assertFalse(graffiti.getSound());
		// The default passed to getBoolean is the opposite of the expected value, so each check
		// proves the key was written.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("sound", true));

		sound = item(activity, R.id.soundtext);
		assertEquals("Sound on", sound.getText().toString());
		sound.performClick();
		assertTrue(graffiti.getSound());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("sound", false));
	}

	@Test
	public void newOpensTheWallChooserAndATapLoadsThatWall() throws Exception {
		MainActivity activity = Screen.start();
		// The latest dialog after start, if any; the chooser must be a different one.
		Dialog first = ShadowDialog.getLatestDialog();

		item(activity, R.id.newtext).performClick();
		Screen.idle();
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertNotSame(first, chooser);
		assertTrue(chooser.isShowing());
		((LinearLayout) chooser.findViewById(R.id.hlinear)).getChildAt(2).performClick();
		assertFalse(chooser.isShowing());

		Bitmap walls = Screen.walls(Screen.graffiti(activity));
		// Child 2 of the chooser loads walls of 0xFF7896B4, checked 10 pixels into each 128-pixel
		// wall.
		assertEquals(0xFF7896B4, walls.getPixel(10, 10));
		assertEquals(0xFF7896B4, walls.getPixel(128 + 10, 10));
		assertTrue(activity.findViewById(R.id.scrollbar).isEnabled());
	}

	@Test
	public void saveWritesTheDrawingAndLoadBringsItBack() throws Exception {
		MainActivity activity = Screen.start();
		Graffiti graffiti = Screen.graffiti(activity);
		graffiti.setSound(false);
		Screen.touch(Screen.glview(activity), MotionEvent.ACTION_DOWN, 600, 240);
		Screen.touch(Screen.glview(activity), MotionEvent.ACTION_UP, 600, 240);
		Bitmap painted = Screen.walls(graffiti);

		// A save folder that can't be listed (here a file in its place) lists nothing.
		File dir = new File(Environment.getExternalStorageDirectory(), "graffiti");
		dir.getParentFile().mkdirs();
		// createNewFile returns true only when nothing was there, so the folder did not exist
		// before the test.
		assertTrue(dir.createNewFile());
		assertEquals(0, loadList(activity).getAdapter().getCount());
		assertTrue(dir.delete());

		save(activity, "");
		assertEquals(activity.getString(R.string.cantsaveinputempty), ShadowToast.getTextOfLatestToast());
		// An empty name would have given the file name .graffiti, and no such file may be written.
		assertFalse(new File(dir, ".graffiti").exists());

		save(activity, "mine");
		assertTrue(new File(dir, "mine.graffiti").exists());
		// Each wall is stored as 128 by 128 pixels of 4 bytes, so each tex file holds 65536 bytes.
		assertEquals(128 * 128 * 4, new File(dir, "mine.tex_0").length());
		assertEquals(128 * 128 * 4, new File(dir, "mine.tex_1").length());

		Screen.touch(Screen.glview(activity), MotionEvent.ACTION_DOWN, 200, 240);
		Screen.touch(Screen.glview(activity), MotionEvent.ACTION_UP, 200, 240);
		// The second touch must change the walls, so that the load below has something to restore.
		assertFalse(painted.sameAs(Screen.walls(graffiti)));

		ListView list = loadList(activity);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("mine.graffiti", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		// Tapping a file in the list closes the load dialog.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(painted.sameAs(Screen.walls(graffiti)));
		// Each loaded wall gets a texture of its own when it is first drawn.
		Screen.glview(activity).onDrawFrame(null);
		int first = textureName(graffiti, 0);
		int second = textureName(graffiti, 1);
		assertTrue(first != 0 && second != 0 && first != second);

		// A wall file cut short loads as far as it goes; the walls stay whole and draw.
		try (RandomAccessFile tex0 = new RandomAccessFile(new File(dir, "mine.tex_0"), "rw")) {
			// Half the length, 128 by 64 pixels, so only the top 64 rows of wall 0 remain in the
			// file.
			tex0.setLength(128 * 64 * 4);
		}
		loadList(activity).performItemClick(null, 0, 0);
		Screen.glview(activity).onDrawFrame(null);
		Bitmap walls = Screen.walls(graffiti);
		assertEquals(painted.getPixel(10, 10), walls.getPixel(10, 10));
		// Row 100 lies past the cut at row 64, so it reads 0, fully transparent.
		assertEquals(0, walls.getPixel(10, 100));
		// x = 128 + 53 falls on wall 1, whose file is whole, so its painted pixel matches.
		assertEquals(painted.getPixel(128 + 53, 64), walls.getPixel(128 + 53, 64));

		// A name beyond Latin-1 is stored as it was typed, so its walls are found again.
		save(activity, "мой");
		try (FileInputStream header = new FileInputStream(new File(dir, "мой.graffiti"))) {
			// The header is read as UTF-8 JSON, and its texmap field holds the name exactly as
			// typed.
			assertEquals("мой", new JSONObject(new String(header.readAllBytes(), "UTF-8")).getString("texmap"));
		}
	}

	/**
	 * Opens Load from the menu and returns the list of saved files in its dialog.
	 */
	private static ListView loadList(MainActivity activity) {
		item(activity, R.id.loadtext).performClick();
		return (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listfileview);
	}

	private static int textureName(Graffiti graffiti, int wall) throws Exception {
		Object texture = graffiti.TexMap.get(wall);
		// Reads the private texture_id array of the wall's texture object by reflection; element 0
		// is the texture name.
		return ((int[]) Screen.field(texture.getClass(), "texture_id", texture))[0];
	}

	/**
	 * Types the name into the save dialog and confirms it. The callers check for the toast or the
	 * files this produces.
	 */
	private static void save(MainActivity activity, String name) {
		item(activity, R.id.savetext).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.saveinputname)).setText(name);
		Screen.press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Opens the menu from the toolbar and returns one of its items. */
	private static TextView item(MainActivity activity, int id) {
		Screen.click(activity, R.id.Menu);
		PopupWindow menu = Screen.latestPopup();
		assertTrue(menu.isShowing());
		return (TextView) menu.getContentView().findViewById(id);
	}
}
