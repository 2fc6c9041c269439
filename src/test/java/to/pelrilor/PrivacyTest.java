/*
 * Starts MainActivity with a chosen SIM country, network country and phone type, and checks
 * whether the privacy popup appears and what its buttons store. Each start replaces AsyncTask's
 * executor with a single thread so the test can wait for the geo lookup, then idles the main
 * looper. The tests expect a notice from an EU SIM country, an EU network country on GSM, a
 * European time zone, or a geo answer of 0. Screen.pointPrivacyAtGeoServer restores the
 * US-answering server and the UTC zone between cases.
 */
package to.pelrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.PopupWindow;

import com.sun.net.httpserver.HttpServer;

import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;

import geo.GeoServer;

/** The privacy notice: which users see it, what its buttons store, and that it goes with the activity. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
	private static final int GSM = TelephonyManager.PHONE_TYPE_GSM;

	@Test
	public void showsForAnEuSimNetworkTimeZoneOrGeoAnswerAndNotOtherwise() throws Exception {
		// Loopback counts as US and the zone is UTC, so only the countries passed below can bring
		// up the notice.
		Screen.pointPrivacyAtGeoServer();
		// The network country is skipped on CDMA, and the geo server answers 1 for loopback.
		assertFalse(shows("us", "fr", TelephonyManager.PHONE_TYPE_CDMA));
		assertTrue(shows("de", "us", GSM));
		assertTrue(shows("us", "fr", GSM));
		// The time zone alone is enough here, since both countries are us.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		assertTrue(shows("us", "us", GSM));
		// Back to UTC, so the next result depends on the geo answer alone.
		Screen.pointPrivacyAtGeoServer();
		// This second server places loopback in DE, so geo.php answers 0.
		HttpServer eu = GeoServer.start(0, Collections.singletonMap("127.0.0.1", "DE"));
		try {
			System.setProperty("privacy.server", "http://127.0.0.1:" + eu.getAddress().getPort());
			assertTrue(shows("us", "us", GSM));
		} finally {
			// The server property and the default zone are process-wide, so they are restored even
			// when the assertion fails.
			eu.stop(0);
			Screen.pointPrivacyAtGeoServer();
		}
	}

	@Test
	public void readMoreAndDismissStoreAcceptanceAndNothingIsCheckedAgain() throws Exception {
		Screen.pointPrivacyAtGeoServer();
		MainActivity activity = start("de", "us", GSM).get();
		// The read-more link opens the policy page and also counts as acceptance.
		Screen.latestPopup().getContentView().findViewById(R.id.textView_privacy).performClick();
		assertEquals(System.getProperty("privacy.server") + "/privacyto.php?n=Graffiti",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(accepted());

		// Clearing the stored acceptance makes the next start show the notice again.
		activity.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).edit().clear().commit();
		start("de", "us", GSM);
		Screen.latestPopup().getContentView().findViewById(R.id.buttondismiss).performClick();
		assertFalse(Screen.latestPopup().isShowing());
		assertTrue(accepted());
		// Once acceptance is stored, even an EU SIM brings up no new notice.
		assertFalse(shows("de", "us", GSM));
	}

	@Test
	public void onDestroyDismissesTheNotice() throws Exception {
		Screen.pointPrivacyAtGeoServer();
		ActivityController<MainActivity> controller = start("de", "us", GSM);
		assertTrue(Screen.latestPopup().isShowing());
		controller.pause().stop().destroy();
		assertFalse(Screen.latestPopup().isShowing());
	}

	/** Starts MainActivity on a phone with these countries and waits for the geo check to end. */
	private static ActivityController<MainActivity> start(String sim, String network, int phoneType) throws Exception {
		// The geo lookup runs on this executor, so the test can wait for it; shutdown still lets
		// the queued task finish.
		ExecutorService geo = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(geo);
		// The activity is built but not yet created, so the telephony values are set before it
		// starts.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setSimCountryIso(sim);
		telephony.setNetworkCountryIso(network);
		telephony.setPhoneType(phoneType);
		controller.setup();
		geo.shutdown();
		// Fails if the lookup takes more than five seconds.
		assertTrue(geo.awaitTermination(5, TimeUnit.SECONDS));
		// Runs the main-thread work that follows the lookup, such as showing the popup.
		Screen.idle();
		return controller;
	}

	/** Whether a start shows a new notice. */
	private static boolean shows(String sim, String network, int phoneType) throws Exception {
		PopupWindow before = Screen.latestPopup();
		start(sim, network, phoneType);
		// A popup from an earlier start may still be showing, so only a different instance counts
		// as new.
		return Screen.latestPopup() != before && Screen.latestPopup().isShowing();
	}

	private static boolean accepted() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("localPreferences", Context.MODE_PRIVATE)
				.getBoolean("termsAccepted", false);
	}
}
