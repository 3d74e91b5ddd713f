/*
 * Drives the customer's profile screen end to end against the in-process Backend. It covers saving
 * home and work addresses, ordering a ride to home, the fingerprint switch, the language switch,
 * logging out, and the start-up location prompt and update offer. Each test creates its own
 * customer and opens the app logged in as them. The profile-tab helper returns the bottom-menu
 * activity, and later screens are started from the intents that activity records. Results are
 * checked both in the UI and in the Backend's stored customer and order.
 */
package beep.az.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import beep.az.client.BottomMenu.BottomM;
import beep.az.client.Login.T_Login;
import beep.az.client.db_Address_update.MyAddresses;

import backend.Backend;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import java.util.Locale;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Profile, home and work addresses, secure login, language, log out; location prompt and update check. */
public class ProfileTest extends AppTest {

    /**
     * The app keeps session and settings in the private "u_details" preferences. The tests read it
     * directly to check what a tap stored or cleared.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("u_details", Context.MODE_PRIVATE);
    }

    /** BottomM of a logged-in customer, on the profile tab. */
    private static BottomM profile(Backend.Customer c) {
        // The tab is selected programmatically, and the main looper is then idled so the profile
        // fragment's views exist before callers look them up.
        BottomM bottom = openApp(c);
        ((BottomNavigationView) bottom.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_my_profile);
        shadowOf(Looper.getMainLooper()).idle();
        return bottom;
    }

    /**
     * Only works for ids that resolve to a TextView in the activity's current layout; any other
     * view makes the cast fail.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The next intent the activity started that matches, waiting for it. */
    private static Intent next(Activity from, Predicate<Intent> match) {
        // A one-element array lets the lambda below record a match, since a lambda can only
        // capture effectively final locals.
        Intent[] found = new Intent[1];
        waitFor("the intent", () -> {
            // Each run of the condition drains every intent started since the last run. A match
            // found earlier is kept in found[0], and a later match overwrites it, so the last
            // matching intent is returned.
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
                if (match.test(i)) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void homeFromSearchAndWorkFromTheMapAreSavedAndTheMapOrdersHome() {
        // The fix is set before the app opens, so the map already has a position when the home
        // address is later ordered.
        locationFix(40.3797, 49.8486);
        Backend.Customer c = Backend.addCustomer("+994502223344", "Aysel", "Quliyeva");
        BottomM bottom = profile(c);
        assertEquals("Aysel Quliyeva", text(bottom, R.id.txt_name));
        assertEquals(c.phone, text(bottom, R.id.txt_phone));

        bottom.findViewById(R.id.txt_home).performClick();
        MyAddresses home = start(MyAddresses.class, started(bottom, MyAddresses.class));
        // ish_ev is static and tells the shared address screen which slot it edits: 0 after
        // tapping home here, and 1 after tapping work below.
        assertEquals(0, MyAddresses.ish_ev);
        ((EditText) home.findViewById(R.id.edit_search_address)).setText("Gənc");
        ListView list = home.findViewById(R.id.lst_search);
        waitFor("the search results", () -> list.getAdapter() != null && list.getCount() > 0);
        // The click goes through the adapter's first row. The asserts expect it to carry the place
        // at latitude 40.4003, and the screen to close once it is saved.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor("home saved", () -> "Gənclik Mall".equals(Backend.customer(c.phone).homeName));
        assertEquals(40.4003, Backend.customer(c.phone).homeLat, 1e-6);
        assertTrue(home.isFinishing());

        bottom.findViewById(R.id.txt_work).performClick();
        MyAddresses work = start(MyAddresses.class, started(bottom, MyAddresses.class));
        assertEquals(1, MyAddresses.ish_ev);
        work.findViewById(R.id.txt_xerite_axtar).performClick();
        waitFor("the first place name", () -> text(work, R.id.txt_marker_unvanname).length() > 0);
        // Moving the camera to a new target makes the screen rename the marker. Confirming only
        // after the name starts with "Crystal Hall" ties the saved work name to this centre.
        MyAddresses.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.3443, 49.8508), 15));
        waitFor("the centre named", () -> text(work, R.id.txt_marker_unvanname).startsWith("Crystal Hall"));
        work.findViewById(R.id.txt_map_tesdiq).performClick();
        waitFor("work saved", () -> Backend.customer(c.phone).workName.startsWith("Crystal Hall"));
        assertEquals(40.3443, Backend.customer(c.phone).workLat, 1e-6);

        onTop(BottomM.class);
        ((BottomNavigationView) bottom.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_map);
        // Tapping the home shortcut on the map tab prices a trip; Order_price stays "0" until a
        // price arrives.
        bottom.findViewById(R.id.frame_txt_home).performClick();
        waitFor("the price", () -> !"0".equals(utils.Order_price));
        bottom.findViewById(R.id.txt_start_zakaz).performClick();
        waitFor("the order", () -> Backend.currentOrder(c.phone) != null);
        // The second point of the order is its destination. The coordinates 40.4003, 49.8531 must
        // equal the home saved above.
        Backend.Point to = Backend.currentOrder(c.phone).points.get(1);
        assertEquals(40.4003, to.lat, 1e-6);
        assertEquals(49.8531, to.lng, 1e-6);
    }

    @Test
    public void workFromTheMapWithoutLocationPermissionKeepsNameAndPlaceTogether() {
        Backend.Customer c = Backend.addCustomer("+994502223344", "Aysel", "Quliyeva");
        BottomM bottom = profile(c);
        bottom.findViewById(R.id.txt_work).performClick();
        MyAddresses work = start(MyAddresses.class, started(bottom, MyAddresses.class));
        work.findViewById(R.id.txt_xerite_axtar).performClick();
        waitFor("the first place name", () -> text(work, R.id.txt_marker_unvanname).length() > 0);
        String first = text(work, R.id.txt_marker_unvanname);
        // The map moves on, but the new centre cannot be named: confirming keeps the named place.
        utils.GEOCODING_URL = "http://127.0.0.1:1/";
        MyAddresses.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.3443, 49.8508), 15));
        // settle lets the failed lookup for the new centre finish before confirming, so the
        // confirm cannot race the request.
        settle();
        work.findViewById(R.id.txt_map_tesdiq).performClick();
        waitFor("work saved", () -> first.equals(Backend.customer(c.phone).workName));
        // The saved latitude is that of the first named place, not the camera target 40.3443, so
        // name and coordinates still belong to the same place.
        assertEquals(40.408692, Backend.customer(c.phone).workLat, 1e-6);
    }

    @Test
    public void secureLoginSwitchStoresTheFlagAndReopensWithIt() {
        BottomM bottom = profile(Backend.addCustomer("+994502223355", "Rauf", "Əliyev"));
        bottom.findViewById(R.id.txt_secure).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Switch toggle = dialog.findViewById(R.id.switch_fingerprint);
        // A new customer starts with the switch off and its label set to the passive text.
        assertFalse(toggle.isChecked());
        assertEquals(bottom.getString(R.string.secure_passive), toggle.getText().toString());
        toggle.performClick();
        // The default passed to getInt is the opposite of the expected value (0 here, 1 at the
        // second check). A missing key therefore fails the assertion instead of passing by
        // accident.
        assertEquals(1, prefs().getInt("finger_print", 0));
        assertEquals(bottom.getString(R.string.secure_aktive), toggle.getText().toString());
        dialog.findViewById(R.id.txt_ok).performClick();
        assertFalse(dialog.isShowing());

        // Reopening the dialog must read the stored flag back, so the fresh switch starts checked
        // and tapping it stores 0.
        bottom.findViewById(R.id.txt_secure).performClick();
        Switch again = ShadowDialog.getLatestDialog().findViewById(R.id.switch_fingerprint);
        assertTrue(again.isChecked());
        assertEquals(bottom.getString(R.string.secure_aktive), again.getText().toString());
        again.performClick();
        assertEquals(0, prefs().getInt("finger_print", 1));
        assertEquals(bottom.getString(R.string.secure_passive), again.getText().toString());
    }

    @Test
    public void languageChoiceRestartsInThatLocale() {
        // The default locale belongs to the whole JVM. It is restored in finally so that a locale
        // changed by the restart cannot leak into later tests, even when an assertion fails.
        Locale before = Locale.getDefault();
        try {
            BottomM bottom = profile(Backend.addCustomer("+994502223366", "Nigar", "Həsənova"));
            bottom.findViewById(R.id.txt_lang_ru).performClick();
            // Choosing Russian stores 2 under "language" before the restart.
            assertEquals(2, prefs().getInt("language", 0));
            Intent restart = next(bottom, i -> i.getComponent() != null && i.getComponent().getClassName().equals(T_Login.class.getName()));
            // The restart to the login screen must carry FLAG_ACTIVITY_CLEAR_TOP, so the
            // activities opened in the old language are cleared from the back stack.
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            T_Login login = start(T_Login.class, restart);
            BottomM again = start(BottomM.class, started(login, BottomM.class));
            // The locale is read from the resources of the menu opened after login, which shows
            // the stored choice survived the restart.
            assertEquals("ru", again.getResources().getConfiguration().locale.getLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void logOutClearsTheSessionAndTheNextStartAsksToLogIn() {
        BottomM bottom = profile(Backend.addCustomer("+994502223377", "Tural", "Məmmədov"));
        bottom.findViewById(R.id.txt_logout).performClick();
        assertTrue(bottom.isFinishing());
        // Both the phone and the access token must be gone. Either one left behind could let the
        // next start skip the login screen.
        assertNull(prefs().getString("u_phone", null));
        assertNull(prefs().getString("access_token", null));

        // The launcher intent imitates a cold start from the home screen after logging out.
        T_Login login = start(T_Login.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        settle();
        // Every intent the login screen started is drained, and none may open the bottom menu; the
        // phone field must then be showing instead.
        for (Intent i = shadowOf(login).getNextStartedActivity(); i != null; i = shadowOf(login).getNextStartedActivity()) {
            assertFalse(i.toString(), i.getComponent() != null && i.getComponent().getClassName().equals(BottomM.class.getName()));
        }
        assertTrue(login.findViewById(R.id.edit_phone).isShown());
    }

    @Test
    public void startAsksForLocationAndOffersOnlyNewerVersions() {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the app has no location source. On start it must send the user
        // to location settings with REQUEST_LOCATION, so the result can be matched when it comes
        // back.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Backend.Customer c = Backend.addCustomer("+994502223388", "Leyla", "Kərimova");
        BottomM bottom = openApp(c);
        waitFor("the location settings", () -> {
            ShadowActivity.IntentForResult r = shadowOf(bottom).getNextStartedActivityForResult();
            return r != null && Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(r.intent.getAction()) && r.requestCode == BottomM.REQUEST_LOCATION;
        });
        settle();
        // With the Backend still on the installed version, neither the version dialog nor the
        // in-app update flow may appear.
        assertNull("same version: no offer", ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(AppUpdateManagerFactory.isUpdateFlowStarted());

        // The Backend now reports version 11 and the update manager reports an update. A freshly
        // started menu must then show the version dialog and start the update flow.
        Backend.setVersion(11);
        AppUpdateManagerFactory.setUpdateAvailable(true);
        try {
            BottomM newer = start(BottomM.class, new Intent(app(), BottomM.class));
            waitFor("the version offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertTrue(AppUpdateManagerFactory.isUpdateFlowStarted());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent store = next(newer, i -> Intent.ACTION_VIEW.equals(i.getAction()));
            assertEquals("market://details?id=" + app().getPackageName(), store.getDataString());
        } finally {
            // The update flag is cleared in finally so other tests do not start with an update
            // pending.
            AppUpdateManagerFactory.setUpdateAvailable(false);
        }
    }
}
