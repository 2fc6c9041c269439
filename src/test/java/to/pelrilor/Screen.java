package to.pelrilor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import geo.GeoServer;

/**
 * Starts the painting screen as the app does, with the GL thread's part done here: the surface is
 * created and sized and one frame drawn on Robolectric's GL stand-in.
 */
final class Screen {
	static final int WIDTH = 800;
	static final int HEIGHT = 480;
	/**
	 * One US geo server per JVM, started on first use and reused by every test.
	 */
	private static String geoServer;

	/** The privacy check asks the geo stand-in on this machine, which places loopback outside the EU. */
	static void pointPrivacyAtGeoServer() throws Exception {
		if (geoServer == null) {
			geoServer = "http://127.0.0.1:" + GeoServer.start(0, Collections.singletonMap("127.0.0.1", "US")).getAddress().getPort();
		}
		System.setProperty("privacy.server", geoServer);
		// UTC, so the time zone does not count as EU; PrivacyTest sets Europe/Berlin.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	static MainActivity start() throws Exception {
		// The privacy check runs during setup, so the server must be set first.
		pointPrivacyAtGeoServer();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		GLView glview = glview(activity);
		// Same order as a GLSurfaceView renderer: created, then sized, then drawn.
		glview.onSurfaceCreated(null, null);
		glview.onSurfaceChanged(null, WIDTH, HEIGHT);
		glview.onDrawFrame(null);
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** The GLView has no id: it is the first child of the root layout. */
	static GLView glview(MainActivity activity) {
		return (GLView) ((ViewGroup) activity.findViewById(R.id.rootview)).getChildAt(0);
	}

	static Graffiti graffiti(MainActivity activity) throws Exception {
		return (Graffiti) field(GLView.class, "graffiti", glview(activity));
	}

	/** A private field's value, for the state that the app keeps to itself. */
	static Object field(Class<?> owner, String name, Object of) throws Exception {
		Field field = owner.getDeclaredField(name);
		// getDeclaredField finds only fields declared on owner itself, not on a superclass.
		field.setAccessible(true);
		return field.get(of);
	}

	/** The walls side by side, as the export writes them. */
	static Bitmap walls(Graffiti graffiti) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		graffiti.SaveImage(out);
		// Decoded back into a Bitmap so tests can read pixels; 2 walls give 2 * 128 columns.
		return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
	}

	static void touch(View view, int action, float x, float y) {
		// Down time and event time are both 0; the event goes back to the pool after dispatch, so
		// it must not be kept.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static PopupWindow latestPopup() {
		// The latest popup of the whole application, possibly one from an earlier activity.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** A dialog button's listener runs from a message to the main thread. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private Screen() {
	}
}
