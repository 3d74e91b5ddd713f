/*
 * Tests of the map tab: choosing a destination, pricing it, ordering, and the prize, discount and
 * failed-payment views. They drive the Mapp fragment inside BottomM against Backend customers.
 * Most tests call openMap and then tap a destination. They wait for the order start button, which
 * appears once a price has arrived. Results are read from views and from static fields on utils
 * and Mapp (all_way_points, Order_price, Order_id, SECILMISH_TARIF, TIP_0 to TIP_4). Those statics
 * therefore carry state between the steps of one test. utils.all_way_points holds a JSON array of
 * named points, with the origin first and the destination last.
 */
package beep.az.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import beep.az.client.BottomMenu.BottomM;
import beep.az.client.Mapp.LasDestionationsRowItem;
import beep.az.client.Mapp.Mapp;
import beep.az.client.db_Address_update.MyAddresses;

import backend.Backend;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MapOrderTest extends AppTest {

    /**
     * Every customer gets the same phone, because Backend.currentOrder looks the order up by
     * phone.
     */
    private static final String PHONE = "+994501234567";

    private static Mapp mapp(BottomM bottom) {
        // Returns the first fragment attached to BottomM that is a Mapp, and fails the test with
        // an AssertionError when there is none.
        for (Fragment f : bottom.getSupportFragmentManager().getFragments()) if (f instanceof Mapp) return (Mapp) f;
        throw new AssertionError("no map");
    }

    /** A customer whose saved home is Gənclik Mall. */
    private static Backend.Customer withHome() {
        Backend.Customer c = Backend.addCustomer(PHONE, "Aysel", "Məmmədova");
        c.homeName = "Gənclik Mall";
        c.homeLat = 40.4003;
        c.homeLng = 49.8531;
        return c;
    }

    /** Logs in with a fix at 28 May metrosu and returns the map tab's view. */
    private static View openMap(Backend.Customer c) {
        locationFix(40.3797, 49.8486);
        View map = mapp(openApp(c)).getView();
        // Mapp.myLocation_x stays 0.0 until the map has taken in a fix, so a non-zero value means
        // the fix arrived.
        waitFor("the fix", () -> Mapp.myLocation_x != 0.0);
        return map;
    }

    private static void waitForPrice(View map) {
        // The order start button becoming visible is the signal that the price reply has been
        // handled.
        waitFor("the price", () -> map.findViewById(R.id.txt_start_zakaz).isShown());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static String lastPoint() throws Exception {
        JSONArray points = new JSONArray(utils.all_way_points);
        // A destination tap must produce exactly two points, the origin and the one destination;
        // index 1 is the destination.
        assertEquals(2, points.length());
        return points.getJSONObject(1).getString("name");
    }

    @Test
    public void savedHomeIsPricedAndOrdered() throws Exception {
        Backend.Customer c = withHome();
        c.card = new Backend.Card(77L, "4169 73** **** 4237");
        // The customer starts with card payment on the server; the order is later expected with
        // pay type 1, which shows that the cash choice made in the payment tab wins.
        c.payType = 2;
        View map = openMap(c);
        assertEquals(View.VISIBLE, map.findViewById(R.id.lin_cashback).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.lin_prize).getVisibility());
        // Cash is chosen in the payment tab after the map was made.
        BottomM bottom = (BottomM) map.getContext();
        BottomNavigationView nav = bottom.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_payment);
        // Runs the main looper so the payment fragment exists before its cash row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        bottom.findViewById(R.id.frame_lin_cash).performClick();
        nav.setSelectedItemId(R.id.navigation_map);
        // Clears the static tariff so the later assertion of "2" comes from this price reply and
        // not from an earlier test.
        Mapp.SECILMISH_TARIF = "";
        map.findViewById(R.id.frame_txt_home).performClick();
        waitForPrice(map);
        assertEquals("Gənclik Mall", lastPoint());
        assertEquals("Gənclik Mall", text(map, R.id.txt_destination_zakaz));
        // The first tariff (Ekonom, 2.3 km) is the selected one, the order's price and the one shown.
        assertEquals("2", Mapp.SECILMISH_TARIF);
        assertEquals("2.16", utils.Order_price);
        assertEquals("2.16 ₼", text(map, R.id.txt_order_price));

        map.findViewById(R.id.txt_start_zakaz).performClick();
        waitFor("the order", () -> Backend.currentOrder(PHONE) != null);
        Backend.Order order = Backend.currentOrder(PHONE);
        // Doubles are compared with a 1e-9 tolerance; point 1 of the sent order must be the saved
        // home latitude.
        assertEquals(40.4003, order.points.get(1).lat, 1e-9);
        assertEquals(1, order.payType);
        // utils.Order_id is a string, so the numeric order id is converted before comparing.
        waitFor("the map to follow the order", () -> utils.Order_id.equals(String.valueOf(order.id)));
        assertEquals(View.VISIBLE, map.findViewById(R.id.lin_order_detail_header).getVisibility());
        // The tip keys from the order's reply land in the utils TIP fields; key 4 is expected as
        // "5".
        assertEquals("5", utils.TIP_4);
        // The order's own status replies still on their way land here, not in the next test.
        settle();
    }

    @Test
    public void backClosesThePriceCard() {
        Backend.Customer c = withHome();
        View map = openMap(c);
        map.findViewById(R.id.frame_txt_home).performClick();
        waitForPrice(map);
        ((BottomM) map.getContext()).onBackPressed();
        assertEquals(View.GONE, map.findViewById(R.id.lin_order_details).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.lin_map_search_address).getVisibility());
    }

    @Test
    public void unsavedWorkLeadsToMyAddresses() {
        View map = openMap(Backend.addCustomer(PHONE, "Aysel", "Məmmədova"));
        map.findViewById(R.id.frame_txt_work).performClick();
        // Without a saved work address the tap opens a dialog titled "İş ünvanı" and does not
        // price a route.
        assertEquals("İş ünvanı", dialogText(R.id.txt_bashliq));
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
        started(mapp((BottomM) map.getContext()).requireActivity(), MyAddresses.class);
        // The ok button opens MyAddresses with MyAddresses.ish_ev set to 1, and the route stays
        // the empty string.
        assertEquals(1, MyAddresses.ish_ev);
        assertEquals("", utils.all_way_points);
    }

    @Test
    public void homeWithoutFixShowsCheckLocation() {
        Backend.Customer c = withHome();
        // No locationFix is set here, so the home tap shows a dialog titled "Məkan təyin
        // olunmayıb" and leaves the route empty.
        View map = mapp(openApp(c)).getView();
        map.findViewById(R.id.frame_txt_home).performClick();
        assertEquals("Məkan təyin olunmayıb", dialogText(R.id.txt_bashliq));
        assertEquals("", utils.all_way_points);
    }

    @Test
    public void listedDestinationIsPriced() throws Exception {
        Backend.Customer c = Backend.addCustomer(PHONE, "Aysel", "Məmmədova");
        Backend.addPastOrder(c, Backend.ENDED, "28 May metrosu", "Sahil metrosu");
        View map = openMap(c);
        ListView list = map.findViewById(R.id.lst_destiantion_address);
        // Three advertised malls and one past destination: three are listed.
        assertEquals(3, list.getAdapter().getCount());
        // Reads the first listed destination's name before tapping it, so the route's destination
        // can be matched against it.
        String name = ((LasDestionationsRowItem) list.getAdapter().getItem(0)).getname();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitForPrice(map);
        assertEquals(name, lastPoint());
    }

    @Test
    public void favouriteSeesPrizeAndRidesFree() {
        Backend.Customer c = withHome();
        c.favorite = 1;
        c.favoriteTitle = "Pulsuz gedişlər";
        c.favoriteMessage = "Bu ay bütün gedişləriniz pulsuzdur.";
        c.favoriteImageUrl = utils.API_URL + "img/favorite.png";
        View map = openMap(c);
        assertEquals("Pulsuz gedişlər", dialogText(R.id.txt_dialog_bashliq));
        // The favourite dialog's image has to load from the URL under utils.API_URL before the
        // dialog is dismissed.
        waitForImage("the favourite image", () -> ShadowDialog.getLatestDialog().findViewById(R.id.img_dialog), 160);
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(map.findViewById(R.id.txt_prize).isShown());
        // For a favourite, the prize row replaces the cashback row, and tapping it shows the
        // favourite message.
        assertEquals(View.GONE, map.findViewById(R.id.lin_cashback).getVisibility());
        map.findViewById(R.id.txt_prize).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Bu ay bütün gedişləriniz pulsuzdur.", dialogText(R.id.txt_message));

        // The server now prices this customer's rides, the app still charges 0 for a favourite.
        c.favorite = 0;
        map.findViewById(R.id.frame_txt_home).performClick();
        waitForPrice(map);
        assertEquals("0", utils.Order_price);
        // The price is stored as "0" and shown as "0 ₼".
        assertEquals("0 ₼", text(map, R.id.txt_order_price));
    }

    @Test
    public void discountSeesPrizeRow() {
        Backend.Customer c = Backend.addCustomer(PHONE, "Aysel", "Məmmədova");
        c.discount = "15";
        View map = openMap(c);
        assertTrue(map.findViewById(R.id.txt_prize).isShown());
        // The discount string is placed into both texts followed by " %", so "15" becomes "15 %".
        assertEquals("Sizə özəl 15 % Endirim", text(map, R.id.txt_prize));
        assertEquals(View.GONE, map.findViewById(R.id.lin_cashback).getVisibility());
        map.findViewById(R.id.txt_prize).performClick();
        assertEquals("BEEP-dən Sizə Hər Gedişdə 15 % Endirim.", dialogText(R.id.txt_dialog_bashliq));
    }

    @Test
    public void failedPaymentIsShownOnTheMap() {
        Backend.Customer c = Backend.addCustomer(PHONE, "Aysel", "Məmmədova");
        // A failed payment of 3.40 on the server has to bring up its dialog as soon as the map
        // opens, with the amount shown as "3.40 ₼".
        c.failPayment("3.40");
        openMap(c);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ödəniş alınmadı", dialogText(R.id.txt_bashliq));
        assertTrue(dialogText(R.id.txt_message).contains("3.40 ₼"));
    }

    @Test
    public void priceDialogStopRowsAndTipKeys() throws Exception {
        View map = openMap(Backend.addCustomer(PHONE, "Aysel", "Məmmədova"));
        Mapp mapp = mapp((BottomM) map.getContext());
        int[] rows = {R.id.lin_way_1_zakaz, R.id.lin_way_2_zakaz, R.id.lin_way_3_zakaz};
        int[] names = {R.id.txt_waypoint_1_zakaz, R.id.txt_waypoint_2_zakaz, R.id.txt_waypoint_3_zakaz};
        // For routes of 2 to 5 points, priceDialog shows the first point as origin, the last as
        // destination, and points 1 to length-2 in the three stop rows. For example, with length 4
        // rows 1 and 2 are visible with P1 and P2 and row 3 is hidden; with length 2 no stop row
        // is visible.
        for (int length = 2; length <= 5; length++) {
            JSONArray route = new JSONArray();
            for (int i = 0; i < length; i++) route.put(new JSONObject().put("name", "P" + i));
            utils.all_way_points = route.toString();
            mapp.priceDialog();
            assertEquals("P0", text(map, R.id.txt_origin_zakaz));
            assertEquals("P" + (length - 1), text(map, R.id.txt_destination_zakaz));
            for (int r = 0; r < 3; r++) {
                assertEquals(length + " points, row " + (r + 1), r < length - 2, map.findViewById(rows[r]).getVisibility() == View.VISIBLE);
                if (r < length - 2) assertEquals("P" + (r + 1), text(map, names[r]));
            }
        }
        // Tips are read by key, whatever order the keys come in.
        mapp.ORDER_TIP(new JSONObject("{\"4\":\"5\",\"3\":\"3\",\"2\":\"2\",\"1\":\"1\",\"0\":\"0.5\"}"));
        assertEquals("0.5|1|2|3|5", String.join("|", utils.TIP_0, utils.TIP_1, utils.TIP_2, utils.TIP_3, utils.TIP_4));
    }
}
