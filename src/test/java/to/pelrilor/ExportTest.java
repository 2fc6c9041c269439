/*
 * Drives the Export item of the toolbar menu. The directory button starts FileBrowserActivity for
 * a result. That activity is built by hand from the started intent, and its result is fed back
 * with receiveResult, which fills the dialog's directory field. Saving then writes name.png into
 * that directory. The second test covers the messages for a missing directory and an empty name.
 * It also covers a directory deleted between choosing and returning, which leaves the field as it
 * was.
 */
package to.pelrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

	/** Menu, Export: the dialog that the menu opens. */
	private static AlertDialog openExport(MainActivity activity) {
		Screen.click(activity, R.id.Menu);
		Screen.latestPopup().getContentView().findViewById(R.id.exporttext).performClick();
		Screen.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void save(AlertDialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.saveinputname)).setText(name);
		Screen.press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void exportWritesTheWallsSideBySideIntoTheDirectoryChosenInTheBrowser() throws Exception {
		MainActivity activity = Screen.start();
		File storage = Environment.getExternalStorageDirectory();
		File pictures = new File(storage, "pictures");
		// One sub-directory and one plain file, so the listing can show that only directories
		// appear.
		new File(pictures, "old").mkdirs();
		new File(pictures, "note.txt").createNewFile();
		AlertDialog dialog = openExport(activity);

		dialog.findViewById(R.id.tdirbtn).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
		TextView path = (TextView) browser.findViewById(R.id.path);
		// The browser opens on the path that Export passed in its intent, the storage root.
		assertEquals(storage.getPath(), path.getText().toString());
		ListView list = (ListView) browser.findViewById(R.id.dirlist);
		shadowOf(list).clickFirstItemContainingText("pictures");
		assertEquals(2, list.getAdapter().getCount()); // ".." and "old": files are not listed
		shadowOf(list).clickFirstItemContainingText("old");
		assertEquals(new File(pictures, "old").getPath(), path.getText().toString());
		// Item 0 is "..", which goes back up from old to pictures.
		shadowOf(list).performItemClick(0);
		assertEquals(pictures.getPath(), path.getText().toString());
		browser.findViewById(R.id.select).performClick();
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		// The browser's result is handed to the activity by hand, with the same intent that
		// started it.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		Screen.idle();
		assertEquals(pictures.getPath(), ((EditText) dialog.findViewById(R.id.tdir)).getText().toString());

		save(dialog, "tag");
		Bitmap png = BitmapFactory.decodeFile(new File(pictures, "tag.png").getPath());
		// The two 128 by 128 walls lie side by side, so the picture is 256 wide and 128 high. A
		// point 10 pixels into each wall is grey 0xFFC8C8C8.
		assertEquals(256, png.getWidth());
		assertEquals(128, png.getHeight());
		assertEquals(0xFFC8C8C8, png.getPixel(10, 10));
		assertEquals(0xFFC8C8C8, png.getPixel(128 + 10, 10));
	}

	@Test
	public void exportWithoutDirectoryOrNameOrWithAVanishedDirectoryShowsAMessage() throws Exception {
		MainActivity activity = Screen.start();
		File gone = new File(Environment.getExternalStorageDirectory(), "gone");
		gone.mkdirs();
		AlertDialog dialog = openExport(activity);
		EditText dir = (EditText) dialog.findViewById(R.id.tdir);

		save(dialog, "tag");
		// The directory field is still empty, so the directory check fails first even though a
		// name is given.
		assertEquals(activity.getString(R.string.nodirselect), ShadowToast.getTextOfLatestToast());

		dir.setText(gone.getParent());
		// A directory is now set, so the empty name is the error reported.
		save(dialog, "");
		assertEquals(activity.getString(R.string.nonameselect), ShadowToast.getTextOfLatestToast());

		dialog.findViewById(R.id.tdirbtn).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
		shadowOf((ListView) browser.findViewById(R.id.dirlist)).clickFirstItemContainingText("gone");
		browser.findViewById(R.id.select).performClick();
		// The chosen directory is deleted before its result arrives, so the check is made on
		// receiving the result.
		gone.delete();
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		Screen.idle();
		assertEquals(activity.getString(R.string.dirnotexits, gone.getPath()), ShadowToast.getTextOfLatestToast());
		// The field keeps the directory typed earlier instead of the vanished path.
		assertEquals(gone.getParent(), dir.getText().toString());
	}
}
