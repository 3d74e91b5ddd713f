/*
 * Tests of the order history: the orders tab (Sifarishler) and the detail screen (Sifarish) opened
 * from one of its rows. The ordersTab helpers seed a customer and, optionally, two past orders in
 * Backend. They then open BottomM, switch the bottom navigation to orders and return the
 * Sifarishler fragment. openOlder taps list row 1 and starts Sifarish from the Intent that tap
 * produced. The assertions show the list newest first, so row 0 is the cancelled newer order and
 * row 1 is the ended older one. The customer, older and newer fields are set by the helpers and
 * read by the assertions afterwards.
 */
package beep.az.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import beep.az.client.BottomMenu.BottomM;
import beep.az.client.PaymentMethod.InnerBrowser;
import beep.az.client.Sifarishlerim.Sifarish;
import beep.az.client.Sifarishlerim.Sifarishler;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import backend.Backend;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OrderHistoryTest extends AppTest {

    private Backend.Customer customer;
    /**
     * Both stay null when ordersTab(false) is used or when a test adds its own orders.
     */
    private Backend.Order older, newer;

    /** A customer with two past orders; the newer one carries a date the server wrote as free text. */
    private Sifarishler ordersTab(boolean withOrders) {
        customer = Backend.addCustomer("+994501234567", "Aysel", "Məmmədova");
        if (withOrders) {
            older = Backend.addPastOrder(customer, Backend.ENDED, "28 May metrosu", "Gənclik Mall");
            // The older order has a date in year-month-day form with a time, so the reformatting
            // is tested; the newer order's free-text date has to appear unchanged.
            older.date = "2023-05-07";
            older.time = "14:05";
            newer = Backend.addPastOrder(customer, Backend.CANCELLED, "Sahil metrosu", "İçərişəhər", "Crystal Hall");
            newer.date = "dünən";
        }
        return ordersTab();
    }

    /** Opens the app for the customer and selects the orders tab. */
    private Sifarishler ordersTab() {
        locationFix(40.40, 49.86); // granted, so the map asks for no permission
        BottomM bottom = openApp(customer);
        ((BottomNavigationView) bottom.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_orders);
        // Runs the main looper after the tab switch so the orders fragment is attached before the
        // fragment list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : bottom.getSupportFragmentManager().getFragments()) {
            if (f instanceof Sifarishler) return (Sifarishler) f;
        }
        // Fails the test when switching tabs attached no Sifarishler.
        throw new AssertionError("no orders tab");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row of the older order and opens the Sifarish screen that the tap started. */
    private Sifarish openOlder(Sifarishler tab) {
        ListView lst = tab.getView().findViewById(R.id.lst);
        // Row 1 is the older order because the list puts the newest order first.
        lst.performItemClick(lst.getAdapter().getView(1, null, lst), 1, 1);
        return start(Sifarish.class, started(tab.getActivity(), Sifarish.class));
    }

    @Test
    public void ordersTabListsHistoryWithDateReformattedOrKeptRaw() {
        View root = ordersTab(true).getView();
        ListView lst = root.findViewById(R.id.lst);
        // With orders present, the empty-list background is gone.
        assertEquals(View.GONE, root.findViewById(R.id.img_order_background).getVisibility());
        assertEquals(2, lst.getAdapter().getCount());
        View first = lst.getAdapter().getView(0, null, lst), second = lst.getAdapter().getView(1, null, lst);
        assertEquals("Sahil metrosu", text(first, R.id.txt_hardan));
        assertEquals("Crystal Hall", text(first, R.id.txt_haraya));
        assertEquals("dünən", text(first, R.id.txt_date));
        assertEquals("28 May metrosu", text(second, R.id.txt_hardan));
        assertEquals("Gənclik Mall", text(second, R.id.txt_haraya));
        String date = text(second, R.id.txt_date);
        // The check only pins the day prefix "07.", the year suffix ".2023" and the absence of
        // dashes, so the way the month is written is left open.
        assertTrue(date, date.startsWith("07.") && date.endsWith(".2023") && !date.contains("-"));
        assertEquals("14:05", text(second, R.id.txt_time));
        // Prices are shown with " ₼" appended to the Backend's price string.
        assertEquals(older.price + " ₼", text(second, R.id.txt_price));
    }

    @Test
    public void ordersTabWithNoOrdersShowsEmptyBackground() {
        View root = ordersTab(false).getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.img_order_background).getVisibility());
        assertEquals(0, ((ListView) root.findViewById(R.id.lst)).getCount());
    }

    @Test
    public void ordersWithoutDriverOrDestinationAreListedWithTheirOwnDestination() {
        customer = Backend.addCustomer("+994501234567", "Aysel", "Məmmədova");
        // The first order has its taxi_object removed and the second its destination, to check
        // that neither gap drops a row from the list.
        Backend.addPastOrder(customer, Backend.CANCELLED, "Sahil metrosu").omit.add("taxi_object"); // destination []
        Backend.addPastOrder(customer, Backend.CANCELLED, "28 May metrosu", "Gənclik Mall").omit.add("destination");
        Backend.addPastOrder(customer, Backend.ENDED, "İçərişəhər", "Crystal Hall");
        Sifarishler tab = ordersTab();
        ListView lst = tab.getView().findViewById(R.id.lst);
        // All three orders are listed; row 0 is the ended order added last, and rows 1 and 2 are
        // the two cancelled ones, each with an empty destination text.
        assertEquals(3, lst.getCount());
        // The map's recent places still load.
        assertTrue(((ListView) tab.getActivity().findViewById(R.id.lst_destiantion_address)).getCount() > 0);
        assertEquals("Crystal Hall", text(lst.getAdapter().getView(0, null, lst), R.id.txt_haraya));
        assertEquals("", text(lst.getAdapter().getView(1, null, lst), R.id.txt_haraya));
        assertEquals("", text(lst.getAdapter().getView(2, null, lst), R.id.txt_haraya));
    }

    @Test
    public void tapOpensOrderDetail() {
        Sifarish detail = openOlder(ordersTab(true));
        View screen = detail.getWindow().getDecorView();
        assertEquals("28 May metrosu", text(screen, R.id.txt_hardan));
        assertEquals("Gənclik Mall", text(screen, R.id.txt_haraya));
        assertEquals(older.price + " ₼", text(screen, R.id.txt_price));
        assertTrue(text(screen, R.id.txt_date_time).endsWith("14:05"));
        // The driver line is the driver's first name followed by " ilə gedişiniz".
        assertEquals(older.driver.firstname + " ilə gedişiniz", text(screen, R.id.txt_driver_name));
        assertEquals("Ödəniş tipi:  Nağd", text(screen, R.id.txt_payment_method));
        // The header ends with "No - " and the order id.
        assertTrue(text(screen, R.id.txt_back_text).endsWith("No - " + older.id));
    }

    @Test
    public void deleteRemovesOrderFromListAndServer() {
        Sifarishler tab = ordersTab(true);
        Sifarish detail = openOlder(tab);
        detail.findViewById(R.id.txt_order_delete).performClick();
        // The delete tap finishes the detail screen and removes the row from the list at once; the
        // server-side delete is waited for separately.
        assertTrue(detail.isFinishing());
        assertEquals(1, ((ListView) tab.getView().findViewById(R.id.lst)).getAdapter().getCount());
        waitFor("the order to be deleted", () -> Backend.order(older.id).deleted);
        // Only the tapped order is deleted on the server; the newer one stays.
        assertFalse(Backend.order(newer.id).deleted);
    }

    @Test
    public void helpOpensBrowserAndFeedbackIsStoredForTheOrder() {
        Sifarish detail = openOlder(ordersTab(true));
        detail.findViewById(R.id.txt_help).performClick();
        // The help tap has to start InnerBrowser; that Intent is started to check the URL loaded
        // in its WebView.
        Intent help = started(detail, InnerBrowser.class);
        InnerBrowser browser = start(InnerBrowser.class, help);
        assertEquals("https://taxi-app.example/help",
                shadowOf((WebView) browser.findViewById(R.id.web_view)).getLastLoadedUrl());

        detail.findViewById(R.id.txt_irad_teklif).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.desctiption)).setText("Sürücü çox nəzakətli idi");
        // The send button of the feedback dialog has to store exactly one entry with the typed
        // text and the order's id as a string.
        dialog.findViewById(R.id.txt_send_driver_star).performClick();
        waitFor("the feedback to be stored", () -> Backend.feedback().size() == 1);
        assertEquals("Sürücü çox nəzakətli idi", Backend.feedback().get(0).text);
        assertEquals(String.valueOf(older.id), Backend.feedback().get(0).orderId);
    }
}
