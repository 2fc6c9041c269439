/*
 * Holds and releases toolbar buttons with touch events and checks zoom, scrolling and the hide
 * bar. A held zoom or scroll button shows a popup and moves the view on timer ticks. hold waits in
 * real time, idling the main looper, until a getter passes a bound. release lifts or cancels the
 * touch, then advances the looper one second so the popup's delayed hide runs. Each bound is
 * measured from the last reading, since each press starts where the previous one stopped.
 */
package to.pelrilor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {

	@Test
	public void zoomStepsWhileAButtonIsHeldWithAPopupOfTheZoom() throws Exception {
		MainActivity activity = Screen.start();
		Graffiti graffiti = Screen.graffiti(activity);

		PopupWindow popup = hold(activity, R.id.ZoomIn, () -> graffiti.getZoom() > 1.15f);
		// The popup shows the zoom as a rounded percentage: a zoom of 1.2 reads "Zoom: 120%".
		assertEquals(String.format("Zoom: %d%%", Math.round(graffiti.getZoom() * 100.f)), text(popup, R.id.zoomt));
		release(activity, R.id.ZoomIn, MotionEvent.ACTION_UP, popup);
		float zoom = graffiti.getZoom();
		// Waits 300 ms and idles the looper; any tick still running would have changed the zoom.
		Thread.sleep(300);
		Screen.idle();
		assertEquals(zoom, graffiti.getZoom(), 0.0001f);

		// A second finger on the other zoom button joins the press, and the first to lift ends it.
		popup = hold(activity, R.id.ZoomIn, () -> graffiti.getZoom() > zoom);
		// The second finger presses ZoomOut while ZoomIn is still held.
		Screen.touch(activity.findViewById(R.id.ZoomOut), MotionEvent.ACTION_DOWN, 1, 1);
		release(activity, R.id.ZoomOut, MotionEvent.ACTION_UP, popup);
		// ZoomIn lifts after the press has already ended, so its popup is not checked again.
		Screen.touch(activity.findViewById(R.id.ZoomIn), MotionEvent.ACTION_UP, 1, 1);

		popup = hold(activity, R.id.ZoomOut, () -> graffiti.getZoom() < zoom);
		assertEquals(String.format("Zoom: %d%%", Math.round(graffiti.getZoom() * 100.f)), text(popup, R.id.zoomt));
		release(activity, R.id.ZoomOut, MotionEvent.ACTION_UP, popup);

		// The scrolling toolbar takes over the touch: the cancel ends the press as a release does.
		popup = hold(activity, R.id.ZoomIn, () -> graffiti.getZoom() > zoom);
		release(activity, R.id.ZoomIn, MotionEvent.ACTION_CANCEL, popup);
	}

	@Test
	public void scrollStepsEachWayWhileAButtonIsHeldWithAPopupOfThePosition() throws Exception {
		MainActivity activity = Screen.start();
		Graffiti graffiti = Screen.graffiti(activity);

		PopupWindow popup = hold(activity, R.id.LeftScrollBtn, () -> graffiti.getScrollLeft() > 0.15f);
		// %.1f keeps one decimal, so a value of 0.2 shows as "Left: 0.2".
		assertEquals(String.format("Left: %.1f", graffiti.getScrollLeft()), text(popup, R.id.scrollt));
		release(activity, R.id.LeftScrollBtn, MotionEvent.ACTION_UP, popup);

		// Right scrolls the other way, so its value drops below zero.
		popup = hold(activity, R.id.RightScrollBtn, () -> graffiti.getScrollRight() < -0.05f);
		assertEquals(String.format("Right: %.1f", graffiti.getScrollRight()), text(popup, R.id.scrollt));
		release(activity, R.id.RightScrollBtn, MotionEvent.ACTION_UP, popup);

		popup = hold(activity, R.id.ScrollUp, () -> graffiti.getScrollUp() < -0.15f);
		assertEquals(String.format("Up: %.1f", graffiti.getScrollUp()), text(popup, R.id.scrollt));
		release(activity, R.id.ScrollUp, MotionEvent.ACTION_UP, popup);

		// A second finger on a button not pressed before joins the press, and the first to lift ends it.
		float held = graffiti.getScrollUp();
		popup = hold(activity, R.id.ScrollUp, () -> graffiti.getScrollUp() < held - 0.05f);
		Screen.touch(activity.findViewById(R.id.ScrollDown), MotionEvent.ACTION_DOWN, 1, 1);
		release(activity, R.id.ScrollDown, MotionEvent.ACTION_UP, popup);
		Screen.touch(activity.findViewById(R.id.ScrollUp), MotionEvent.ACTION_UP, 1, 1);

		float up = graffiti.getScrollUp();
		// The bound comes from the getScrollUp reading, so the down reading must rise above it.
		popup = hold(activity, R.id.ScrollDown, () -> graffiti.getScrollDown() > up + 0.05f);
		assertEquals(String.format("Down: %.1f", graffiti.getScrollDown()), text(popup, R.id.scrollt));
		release(activity, R.id.ScrollDown, MotionEvent.ACTION_UP, popup);

		float down = graffiti.getScrollDown();
		popup = hold(activity, R.id.ScrollUp, () -> graffiti.getScrollUp() < down - 0.05f);
		// A cancel ends a scroll press just as it ends a zoom press.
		release(activity, R.id.ScrollUp, MotionEvent.ACTION_CANCEL, popup);
	}

	@Test
	public void hideBarLeavesOnlyScrollAndHideThenShowsAllAgain() throws Exception {
		MainActivity activity = Screen.start();
		View bar = activity.findViewById(R.id.scrollbar);

		// First click: the bar shrinks to its content and sits at the right edge.
		Screen.click(activity, R.id.HiddeBar);
		assertEquals(View.GONE, activity.findViewById(R.id.SprayColor).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.Menu).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ScrollUp).getVisibility());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bar.getLayoutParams();
		assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, params.width);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
		// The left rule is cleared, so only the right rule places the bar.
		assertEquals(0, params.getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);

		// Second click restores the full-width bar and the hidden buttons.
		Screen.click(activity, R.id.HiddeBar);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.SprayColor).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Menu).getVisibility());
		params = (RelativeLayout.LayoutParams) bar.getLayoutParams();
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, params.width);
		assertEquals(0, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
	}

	/** Presses the button and holds it until the Timer's ticks have moved the wall as asked. */
	private static PopupWindow hold(MainActivity activity, int id, BooleanSupplier moved) throws InterruptedException {
		Screen.touch(activity.findViewById(id), MotionEvent.ACTION_DOWN, 1, 1);
		PopupWindow popup = Screen.latestPopup();
		assertTrue(popup.isShowing());
		// At most 100 rounds of 50 ms, about five seconds. The sleep lets the timer tick in real
		// time, and idle runs whatever the ticks posted to the main thread.
		for (int i = 0; i < 100 && !moved.getAsBoolean(); i++) {
			Thread.sleep(50);
			Screen.idle();
		}
		assertTrue(moved.getAsBoolean());
		return popup;
	}

	/** Releases the button, or cancels its touch: the popup goes a second later. */
	private static void release(MainActivity activity, int id, int action, PopupWindow popup) {
		Screen.touch(activity.findViewById(id), action, 1, 1);
		// Advances the looper's clock by a second instead of sleeping, so the delayed hide runs at
		// once.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(popup.isShowing());
	}

	/**
	 * Returns the text of a view inside the popup, such as the zoom or scroll label.
	 */
	private static String text(PopupWindow popup, int id) {
		return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
	}
}
