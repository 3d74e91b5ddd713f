/*
 * Robolectric tests of an order's life on the map. Most tests log in with a location fix near 28
 * May metrosu and a saved home at Gənclik Mall, then order a ride home by tapping the home button
 * and the start button. They then drive the backend through acceptance, decline, the trip to the
 * customer, arrival, the ride, its end and cancellation. Along the way they check the map's texts,
 * panels, markers and route lines and the values kept in utils. Some tests also call Mapp methods,
 * the rating dialog or the directions parser directly.
 */
package beep.az.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import beep.az.client.BottomMenu.BottomM;
import beep.az.client.Details.UDetails;
import beep.az.client.Mapp.Mapp;
import beep.az.client.Mapp.OrderEndDriverStar;

import backend.Backend;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LiveOrderTest extends AppTest {

    static final String PHONE = "+994501234567";

    private BottomM bottom;
    private Mapp mapp;

    /** Logs in near 28 May metrosu with Gənclik Mall as home; the map is ready. */
    private Backend.Customer login() {
        Backend.Customer c = Backend.addCustomer(PHONE, "Aysel", "Quliyeva");
        c.homeName = "Gənclik Mall";
        c.homeLat = 40.4003;
        c.homeLng = 49.8531;
        return c;
    }

    private void open(Backend.Customer c) {
        locationFix(40.3797, 49.8486);
        bottom = openApp(c);
        for (Fragment f : bottom.getSupportFragmentManager().getFragments()) if (f instanceof Mapp) mapp = (Mapp) f;
        waitFor("the map and the fix", () -> Mapp.map != null && Mapp.myLocation_x != 0.0);
    }

    /** Orders a ride home from the map, as the customer taps it, and waits for the order. */
    private Backend.Order order() {
        view(R.id.frame_txt_home).performClick();
        waitFor("the price", () -> view(R.id.txt_start_zakaz).getVisibility() == View.VISIBLE);
        view(R.id.txt_start_zakaz).performClick();
        // The wait also requires utils.Order_id to match the backend's order id, so the app, and
        // not only the server, has taken up the order.
        waitFor("the order", () -> Backend.currentOrder(PHONE) != null
                && String.valueOf(Backend.currentOrder(PHONE).id).equals(utils.Order_id));
        return Backend.currentOrder(PHONE);
    }

    private View view(int id) {
        return mapp.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Object field(String name) throws Exception {
        Field field = Mapp.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(mapp);
    }

    /**
     * Returns the first marker on the map with exactly that title, or null when there is none.
     */
    private static Marker pin(String title) {
        for (Marker m : Mapp.map.getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    @Test
    public void statusChangesShowTextsDriverPinAndRoute() throws Exception {
        open(login());
        Backend.Order o = order();
        // Before a driver accepts, the header shows the search text and the wait message.
        waitFor("searching", () -> text(R.id.txt_order_header).equals("Sürücü axtarılır..."));
        assertTrue(text(R.id.txt_gozleme_message).startsWith("Xahiş edirik gözləyin"));
        Backend.accept(o.id);
        waitFor("the driver", () -> text(R.id.txt_driver_name).equals("Elvin"));
        assertEquals(View.VISIBLE, view(R.id.lin_driver_details).getVisibility());
        // A decline sends the app back to searching and hides the driver panel.
        Backend.decline();
        waitFor("searching again", () -> text(R.id.txt_order_header).equals("Sürücü axtarılır..."));
        assertEquals(View.GONE, view(R.id.lin_driver_details).getVisibility());

        Backend.accept(o.id);
        Backend.onTheWay(7);
        // 7 minutes from now; 6 if a minute turns between the server's count and the app's.
        waitFor("on the way", () -> text(R.id.txt_order_header).matches("Çatmağına [67] dəqiqə qaldı\\."));
        // A second reload on the way replaces the arrival-time loop instead of adding one.
        Runnable loop = (Runnable) field("runnable");
        // The handler and runnable are read by reflection before the second reload, so the check
        // below can tell that the old callback was removed.
        Handler handler = (Handler) field("handler");
        Backend.onTheWay(4);
        waitFor("on the way again", () -> text(R.id.txt_order_header).matches("Çatmağına [34] dəqiqə qaldı\\."));
        assertFalse(handler.hasCallbacks(loop));
        // Worked distance for this pin: the point is about 0.59 km north and 0.56 km west of the
        // fix, about 0.81 km in a straight line. Times 1.28 that is about 1.04 km, inside the 1.5
        // band, so the title shows the speed.
        assertEquals(new LatLng(40.3850, 49.8420), pin("Hərəkət surəti: 15.0").getPosition());
        Backend.driverPosition(40.3820, 49.8470);
        waitFor("the driver's pin", () -> pin("Sürücü yoldadır") != null);
        assertEquals(new LatLng(40.3820, 49.8470), pin("Sürücü yoldadır").getPosition());
        Backend.arrive();
        waitFor("arrived", () -> text(R.id.txt_order_header).equals("Sürücü ünvandadır!"));
        // Once the driver is at the address, the cancel button is hidden.
        assertEquals(View.GONE, view(R.id.txt_imtina_et).getVisibility());

        Backend.startRide();
        waitFor("riding", () -> text(R.id.txt_order_header).equals("Sükan BEEP-də"));
        waitFor("the route", () -> !Mapp.map.getPolylines().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The route comes back as the straight pair from the fix to home, and home gets its own
        // marker.
        assertEquals(List.of(new LatLng(40.3797, 49.8486), new LatLng(40.4003, 49.8531)),
                Mapp.map.getPolylines().get(0).getPoints());
        assertTrue(pin("Gənclik Mall") != null);
    }

    @Test
    public void cancelFromTheMapAndByTheServer() {
        open(login());
        Backend.Order o = order();
        view(R.id.txt_imtina_et).performClick();
        // The cancel asks for confirmation; tapping OK in the newest dialog sends it to the
        // server.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
        waitFor("the server's cancel", () -> Backend.order(o.id).status == Backend.CANCELLED);
        // settle lets the app handle the server's reply before its panels and order id are
        // checked.
        settle();
        assertEquals(View.VISIBLE, view(R.id.lin_map_search_address).getVisibility());
        assertEquals(View.GONE, view(R.id.lin_order_details).getVisibility());
        assertEquals("", utils.Order_id);

        Backend.Order next = order();
        Backend.accept(next.id);
        waitFor("the driver", () -> text(R.id.txt_driver_name).equals("Elvin"));
        // A cancel from the driver's side resets the map the same way as the customer's own
        // cancel.
        Backend.cancelByDriver();
        waitFor("the address panel", () -> view(R.id.lin_map_search_address).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.lin_order_details).getVisibility());
        assertEquals("", utils.Order_id);
    }

    @Test
    public void rideEndRatesTheDriverWithTip() throws Exception {
        Backend.Customer c = login();
        c.card = new Backend.Card(900L, "4169 73** **** 0001");
        // Pay type 2 with a saved card is the case in which the rating dialog offers tips.
        c.payType = 2;
        open(c);
        Backend.Order o = order();
        Backend.accept(o.id);
        Backend.startRide();
        waitFor("riding", () -> text(R.id.txt_order_header).equals("Sükan BEEP-də"));
        Backend.endRide();
        waitFor("the rating", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_send_driver_star) != null);
        Dialog rating = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, rating.findViewById(R.id.lin_tips).getVisibility());
        TextView tip = rating.findViewById(R.id.txt_tip_4);
        // The fifth tip button, txt_tip_4, shows 5. Tapping it together with img_star_4 gives a
        // stored star of 4 and a tip of "5".
        assertEquals("5", tip.getText().toString());
        tip.performClick();
        rating.findViewById(R.id.img_star_4).performClick();
        ((EditText) rating.findViewById(R.id.star_desctiption)).setText("Təmiz maşın");
        rating.findViewById(R.id.txt_send_driver_star).performClick();
        waitFor("the server to keep the rating", () -> Backend.order(o.id).star == 4);
        assertEquals("Təmiz maşın", Backend.order(o.id).starText);
        assertEquals("5", Backend.order(o.id).tip);

        // Cash (1) and cashback (0) rides offer no tip.
        UDetails.getInstance(app()).setPayType(1);
        // The dialog is opened directly for the same order after the pay type changes, so only the
        // tip row differs.
        new OrderEndDriverStar().showDialog(bottom, String.valueOf(o.id));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.lin_tips).getVisibility());

        // The next ride, with two stops, draws its own route: only the stops are via points.
        settle();
        utils.all_way_points = "[{\"id\":0,\"name\":\"28 May metrosu\",\"lat\":40.3797,\"lng\":49.8486},"
                + "{\"id\":1,\"name\":\"Sahil metrosu\",\"lat\":40.3718,\"lng\":49.8436},"
                + "{\"id\":3,\"name\":\"Port Baku Mall\",\"lat\":40.3779,\"lng\":49.8618},"
                + "{\"id\":5,\"name\":\"Gənclik Mall\",\"lat\":40.4003,\"lng\":49.8531}]";
        // With RESULT_OK, Mapp takes the route from utils.all_way_points and prices it.
        mapp.onActivityResult(0, Activity.RESULT_OK, new Intent());
        waitFor("the price", () -> view(R.id.txt_start_zakaz).getVisibility() == View.VISIBLE);
        view(R.id.txt_start_zakaz).performClick();
        waitFor("the order", () -> Backend.currentOrder(PHONE) != null && Backend.currentOrder(PHONE).id != o.id);
        Backend.accept(Backend.currentOrder(PHONE).id);
        Backend.startRide();
        waitFor("the next route", () -> !Mapp.map.getPolylines().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Three legs of two points each, drawn on the newest line.
        assertEquals(6, Mapp.map.getPolylines().get(Mapp.map.getPolylines().size() - 1).getPoints().size());
        // The end point, Gənclik Mall, gets exactly one marker, and an intermediate stop has its
        // own.
        int ends = 0;
        for (Marker m : Mapp.map.getMarkers()) if ("Gənclik Mall".equals(m.getTitle())) ends++;
        assertEquals(1, ends);
        assertTrue(pin("Port Baku Mall") != null);
    }

    @Test
    public void callTheDriverOnceThePhonePermissionIsGranted() {
        open(login());
        Backend.accept(order().id);
        waitFor("the driver", () -> text(R.id.txt_driver_name).equals("Elvin"));
        view(R.id.frame_zeng).performClick();
        // Without the permission, the first tap only requests CALL_PHONE and starts nothing.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(bottom).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(dialed());

        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        view(R.id.frame_zeng).performClick();
        // After the grant, the same tap opens the dialer with the driver's number.
        assertEquals("tel:+994501110101", dialed().getDataString());
    }

    private Intent dialed() {
        Intent next;
        // Reading started activities consumes them, so those before the first dial intent are
        // dropped.
        while ((next = shadowOf(bottom).getNextStartedActivity()) != null) {
            if (Intent.ACTION_DIAL.equals(next.getAction())) return next;
        }
        return null;
    }

    @Test
    public void driverPinFollowsTheDistanceBandsAndTheLateArrivalText() {
        open(login());
        // 1.28 times the straight distance in km: within 1.5 the speed shows (between 10 and 100),
        // within 3 the plain text, beyond it no pin.
        Mapp.GET_DRIVER_CORDINATE(40.3847, 49.8486, 40);
        // From the fix at 40.3797, the point 40.3847 is 0.005 degrees north, about 0.56 km. Times
        // 1.28 that gives about 0.71 km, inside the 1.5 band, and a speed of 40 lies between 10
        // and 100, so the title shows it.
        assertTrue(pin("Hərəkət surəti: 40.0") != null);
        Mapp.GET_DRIVER_CORDINATE(40.3847, 49.8486, 999);
        // The same point with a speed of 999 is outside 10 to 100, so the plain title is used.
        assertTrue(pin("Sürücü yoldadır") != null);
        Mapp.GET_DRIVER_CORDINATE(40.3947, 49.8486, 40);
        // 0.015 degrees north is about 1.67 km, and times 1.28 about 2.13 km: past 1.5 but within
        // 3, so the plain title is used.
        assertEquals(new LatLng(40.3947, 49.8486), pin("Sürücü yoldadır").getPosition());
        Mapp.map.clear();
        Mapp.GET_DRIVER_CORDINATE(40.4197, 49.8486, 40);
        // 0.04 degrees north is about 4.45 km, and times 1.28 about 5.7 km: past 3, so no marker
        // is added to the cleared map.
        assertTrue(Mapp.map.getMarkers().isEmpty());

        // On the way, with the promised minutes already past.
        utils.Order_status = 2;
        // A delivery time of -1 minutes counts as already past, so the header falls back to the
        // plain on-the-way text with a thank-you.
        utils.Order_time = "00:00";
        utils.Order_delivery_time = "-1";
        mapp.getDriverDeliverytime(1);
        assertEquals("Sürücü yoldadır...", text(R.id.txt_order_header));
        assertEquals("Səbriniz üçün təşəkkür edirik.", text(R.id.txt_gozleme_message));

        // Ordered at 23:50 with 30 minutes promised, and it is now 00:10: 10 minutes are left. The
        // clock is set through the time zone; ICU follows it, as on Android.
        TimeZone zone = TimeZone.getDefault();
        // Offset in minutes that turns the current UTC time of day into 00:10, kept in -720 to 719
        // by adding 1440 and 720 before the modulo. For example at 14:00 UTC, 840 minutes, (10 -
        // 840 + 2160) % 1440 - 720 gives 610, so the zone is GMT+10:10.
        long minutes = (10 - new Date().getTime() / 60000 % 1440 + 1440 + 720) % 1440 - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
        android.icu.util.TimeZone.setICUDefault(null);
        try {
            utils.Order_time = "23:50";
            utils.Order_delivery_time = "30";
            mapp.getDriverDeliverytime(1);
        } finally {
            // The zone is put back in finally, so later tests in the same process see the real
            // clock.
            TimeZone.setDefault(zone);
            android.icu.util.TimeZone.setICUDefault(null);
        }
        assertTrue(text(R.id.txt_order_header), text(R.id.txt_order_header).matches("Çatmağına (10|9) dəqiqə qaldı\\."));
    }

    @Test
    public void directionsParserGivesDistanceDurationAndPoints() throws Exception {
        String leg1 = "{\"distance\":{\"value\":1200},\"duration\":{\"value\":300},"
                + "\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}";
        String leg2 = "{\"distance\":{\"value\":800},\"duration\":{\"value\":120},"
                + "\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U\"}}]}";
        List<List<HashMap<String, String>>> routes = new DirectionsJSONParser()
                .parse(new JSONObject("{\"routes\":[{\"legs\":[" + leg1 + "," + leg2 + "]}]}"));
        List<HashMap<String, String>> path = routes.get(0);
        assertEquals(1, routes.size());
        // The path's first two entries hold totals over both legs as strings: distance 1200 + 800
        // = 2000 and duration 300 + 120 = 420.
        assertEquals("2000", path.get(0).get("distance"));
        assertEquals("420", path.get(1).get("duration"));
        // After them come the decoded points of every step in order: three from the first leg at
        // indices 2 to 4, and one from the second leg at index 5.
        assertEquals(6, path.size());
        assertEquals("38.5", path.get(2).get("lat"));
        assertEquals("-120.2", path.get(2).get("lng"));
        assertEquals("43.252", path.get(4).get("lat"));
        assertEquals("-126.453", path.get(4).get("lng"));
        assertEquals("38.5", path.get(5).get("lat"));
    }
}
