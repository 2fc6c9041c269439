/*
 * Shows a one-time privacy notice as a full-width popup strip when the device appears to be in a
 * listed region, and remembers acceptance under "termsAccepted" in the "localPreferences" store.
 * Call init first: it stores the activity, app name and position in static fields that every later
 * step reads, and it does nothing more once terms are accepted. The region is judged in order by
 * SIM country, then network country (skipped on CDMA phones), then time-zone ID, and last by an
 * HTTP request made off the main thread. The first check that matches shows the popup and stops
 * the rest, and destroy dismisses a popup that is still showing.
 */
package notification.privacy.com.privacynotification;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class Privacy {
    /**
     * Values for the position argument of init; any value other than LAYOUT_BOTTOM places the
     * strip at the top of the visible frame.
     */
    public static final int LAYOUT_TOP = 1;
    public static final int LAYOUT_BOTTOM = 2;
    /**
     * Shared by all static methods and by the click callbacks; each init call replaces them, so
     * only the most recent activity is used.
     */
    private static Activity mActivity;
    private static  String mAppName;
    private static  int mPosition;
    /**
     * Set by setShowCookie; destroy dismisses whatever popup this holds at that time.
     */
    private static PopupWindow popupWindow;

    /**
     * Init the privacy notification
     */
    public static void init(Activity activity, int app_name, int position) {
        // Resolves the string resource to text and delegates, so both overloads behave the same.
        Privacy.init(activity, activity.getString(app_name), position);
    }
    /**
     * Init the privacy notification
     */
    public static void init(Activity activity, String app_name, int position) {

        mActivity = activity;
        mAppName = app_name;
        mPosition = position;
        // Acceptance is written by the click handlers in setShowCookie; when it is already true,
        // no region check runs and no popup is shown.
        SharedPreferences settings = mActivity.getSharedPreferences(
                "localPreferences", Context.MODE_PRIVATE);
        boolean termsAccepted = settings.getBoolean("termsAccepted", false);
        if (!termsAccepted) {
            checkCookieHint();
        }
    }

    private static void checkCookieHint() {
        // Two-letter ISO country codes, compared case-insensitively against the SIM country and
        // the network country.
        List<String> countries = new ArrayList<String>();
        countries.add("AT");
        countries.add("BE");
        countries.add("BG");
        countries.add("HR");
        countries.add("CY");
        countries.add("CZ");
        countries.add("DK");
        countries.add("EE");
        countries.add("FI");
        countries.add("FR");
        countries.add("GF");
        countries.add("PF");
        countries.add("TF");
        countries.add("DE");
        countries.add("GR");
        countries.add("HU");
        countries.add("IE");
        countries.add("IT");
        countries.add("LV");
        countries.add("LT");
        countries.add("LU");
        countries.add("MT");
        countries.add("NL");
        countries.add("PL");
        countries.add("PT");
        countries.add("RO");
        countries.add("SK");
        countries.add("SI");
        countries.add("ES");
        countries.add("SE");
        countries.add("ES");
        countries.add("GB");
        // Each check sits in its own try block, so an exception in one check falls through to the
        // next check instead of ending the search.
        try {
            TelephonyManager tel = (TelephonyManager) mActivity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String sim = tel.getSimCountryIso();
            // Only exact two-letter values are compared; a null value or any other length moves on
            // to the network check.
            if (sim != null)
                if (sim.length() == 2) {
                    sim = sim.toUpperCase();
                    for (int i = 0; i < countries.size(); i++) {
                        if (countries.get(i).equalsIgnoreCase(sim)) {
                            setShowCookie();
                            return;
                        }
                    }
                }
        } catch (Exception e) {
        }
        try {
            TelephonyManager tel = (TelephonyManager) mActivity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The network country is not consulted on CDMA phones, where the code goes straight to
            // the time-zone checks.
            if (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {

                String network = tel.getNetworkCountryIso();
                if (network != null)
                    if (network.length() == 2) {
                        network = network.toUpperCase();
                        for (int i = 0; i < countries.size(); i++) {
                            if (countries.get(i).equalsIgnoreCase(network)) {
                                setShowCookie();
                                return;
                            }
                        }
                    }
            }
        } catch (Exception e) {
        }
        try {
            // Time-zone IDs are matched by substring; for example, "Europe/Berlin" has 13
            // characters and contains "euro", so the popup is shown.
            String zone = TimeZone.getDefault().getID().toLowerCase();
            if (zone.length() >= 10) {
                if (zone.contains("euro")) {
                    setShowCookie();
                    return;
                }
            }
        } catch (Exception e) {
        }

        try {
            String zone = TimeZone.getDefault().getID().toLowerCase();
            if (zone.length() >= 10) {
                if (zone.contains("europe")) {
                    setShowCookie();
                    return;
                }
            }
        } catch (Exception e) {
        }
        // No local check matched, so the decision is left to the server request, which runs
        // asynchronously and may show the popup later.
        new CheckGeoLocation().execute();
    }

    private static class CheckGeoLocation extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The base address can be overridden through the privacy.server system property;
                // the read-more link uses the same base.
                URL url = new URL(System.getProperty("privacy.server", "http://203.0.113.10") + "/geo.php");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.connect();
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = con.getInputStream();
                    byte[] HttpContent = new byte[8192];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Reads the whole body in chunks of up to 8192 bytes until read returns -1.
                    while (true) {
                        int len = is.read(HttpContent, 0, 8192);
                        if (len == -1) {
                            break;
                        }
                        bos.write(HttpContent, 0, len);
                    }
                    // Decoded with the platform default charset; any body other than exactly "1",
                    // including an empty one, shows the popup, while non-200 responses and I/O
                    // errors show nothing.
                    String result = new String(bos.toByteArray(), 0,
                            bos.size());
                    if (!result.equals("1"))
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                setShowCookie();
                            }
                        });

                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Destroy the privacy notification
     */
    public static void destroy(){
        // Does nothing when no popup was created or when it is already hidden; any exception from
        // dismiss is ignored.
        if(popupWindow!=null){
            if(popupWindow.isShowing()){
                try{
                    popupWindow.dismiss();
                }catch (Exception e5) {

                }
            }
        }
    }

    private static void setShowCookie() {
        // Builds the strip from the notification_message layout, wires its two click targets, then
        // sizes the strip and places it against the activity's visible frame.
        popupWindow = new PopupWindow(mActivity);
        popupWindow.setAnimationStyle(R.style.Animation);
        LayoutInflater inf = LayoutInflater.from(mActivity);
        View notification_view = inf.inflate(
                R.layout.notification_message, null, false);

        notification_view.findViewById(R.id.buttondismiss).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Dismissing through the button records acceptance, so later init calls
                        // show nothing.
                        popupWindow.dismiss();
                        SharedPreferences settings = mActivity
                                .getSharedPreferences("localPreferences",
                                        Context.MODE_PRIVATE);
                        settings.edit().putBoolean("termsAccepted", true)
                                .commit();

                    }
                });

        TextView tv = (TextView) notification_view
                .findViewById(R.id.textView_privacy);
        tv.setText(Html.fromHtml(mActivity
                .getString(R.string.care_privacy_read_more)));
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Opens the privacy page with the URL-encoded app name as parameter n; acceptance
                // is recorded only if an activity handled the intent.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri
                        .parse(System.getProperty("privacy.server", "http://203.0.113.10") + "/privacyto.php?n="+Uri.encode(mAppName)),
                        "text/html");
                try {
                    mActivity.startActivity(intent);
                    SharedPreferences settings = mActivity
                            .getSharedPreferences("localPreferences",
                                    Context.MODE_PRIVATE);
                    settings.edit().putBoolean("termsAccepted", true)
                            .commit();
                } catch (ActivityNotFoundException e) {
                }

            }
        });
        popupWindow.setContentView(notification_view);
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();

        Rect rect = new Rect();
        // The visible display frame excludes the system bars, so its top and bottom bound where
        // the strip is placed.
        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        popupWindow.setWidth(dm.widthPixels);
        // Fixed height of 50 dp converted to pixels; at density 3.0 that is 150 px.
        popupWindow.setHeight((int) (50 * dm.density));

        // Any exception from showing the popup is ignored, which leaves the popup unshown.
        try {
            if(mPosition == LAYOUT_BOTTOM) {
                // Example: a frame top of 72, a bottom of 1920 and density 3.0 give scHeight 1848
                // - 150 = 1698, so the strip's top sits at y 1770 and it ends at the frame bottom.
                int scHeight = rect.bottom - rect.top;
                scHeight = (int) (scHeight - (50 * dm.density));
                popupWindow.setAnimationStyle(R.style.Animation2);
                popupWindow.showAtLocation((View) mActivity.findViewById(android.R.id.content), Gravity.NO_GRAVITY, 0, rect.top + scHeight);
            }else{
                popupWindow.showAtLocation((View) mActivity.findViewById(android.R.id.content), Gravity.NO_GRAVITY, 0, rect.top);
            }
        } catch (Exception e) {
        }


    }




}
