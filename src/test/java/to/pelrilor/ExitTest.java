/*
 * Checks what the back key does in MainActivity. The first exit asks whether to save, saves under
 * the typed name, and then asks for a rating, whose positive button opens the store page and
 * finishes. A second start that declines the save finishes at once, with no rating prompt and no
 * save folder.
 */
package to.pelrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@Test
	public void firstExitSavesThenAsksForARatingThatOpensTheStore() throws Exception {
		MainActivity activity = Screen.start();
		activity.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dosave), shadowOf(ask).getMessage().toString());
		// Accepting the save question opens a second dialog, where the file name is typed into
		// R.id.saveinputname.
		Screen.press(ask, DialogInterface.BUTTON_POSITIVE);

		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.saveinputname)).setText("exit");
		Screen.press(save, DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "graffiti/exit.graffiti").exists());
		// Saving alone does not finish the activity; it waits for the answer to the rating dialog.
		assertFalse(activity.isFinishing());

		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.commenttitle), shadowOf(rate).getTitle().toString());
		Screen.press(rate, DialogInterface.BUTTON_POSITIVE);
		// The store link carries the app's package as its id.
		assertEquals("market://details?id=to.pelrilor", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void laterExitWithoutSavingFinishesAtOnce() throws Exception {
		MainActivity first = Screen.start();
		first.onBackPressed();
		Screen.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		Screen.press(rate, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(first.isFinishing());
		assertNull(shadowOf(first).getNextStartedActivity());

		// The first exit has already been through the rating prompt, so this one only asks about
		// saving.
		MainActivity later = Screen.start();
		later.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		Screen.press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(later.isFinishing());
		// The latest dialog is still the save question, so declining it opened no rating dialog.
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		// Nothing was saved, so the graffiti folder was never created.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "graffiti").exists());
	}
}
