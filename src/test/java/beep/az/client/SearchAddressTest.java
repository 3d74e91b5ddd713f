/*
 * Tests the address search screen that picks a trip's stops, and how its result comes back to the
 * map. Search_address fills numbered slots in the shared NewOrderItemAddresses, either from typed
 * search results or from the map centre. On confirm it writes the slots in order to
 * utils.all_way_points and returns RESULT_OK. openSearch starts the screen from the map's "where
 * to" tap after the current address is known, and type lets the screen's typing delay pass. The
 * tests check slot contents, the list's adapters, visibility of the map and list panels, and the
 * ordered JSON route.
 */
package beep.az.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import beep.az.client.BottomMenu.BottomM;
import beep.az.client.Mapp.Mapp;
import beep.az.client.Mapp.NewOrderItemAddresses;
import beep.az.client.Mapp.SearchRowItemAddress;
import beep.az.client.Mapp.Search_address;

import backend.Backend;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class SearchAddressTest extends AppTest {

    private static final String PHONE = "+994501234567";
    /**
     * The same singleton the activity fills, so tests read and seed slots by position through it.
     */
    private static final NewOrderItemAddresses POINTS = NewOrderItemAddresses.getInstance();

    private BottomM bottom;
    /**
     * The intent the bottom menu started. It is kept so a result can later be fed back to the menu
     * for this exact request.
     */
    private Intent request;

    /** Logs in with a fix at 28 May metrosu, taps "where to" and opens the search screen it starts. */
    private Search_address openSearch(Backend.Customer c) {
        locationFix(40.3797, 49.8486);
        bottom = openApp(c);
        bottom.findViewById(R.id.frame_txt_haraya).performClick();
        request = started(bottom, Search_address.class);
        // The static current-address name is awaited before the search screen starts, so the
        // pickup slot is already filled when it opens.
        waitFor("the current address", () -> !Mapp.MY_CURRENT_LOCATION_ADDRESS_NAME.isEmpty());
        return start(Search_address.class, request);
    }

    private Search_address openSearch() {
        return openSearch(Backend.addCustomer(PHONE, "Aysel", "Məmmədova"));
    }

    /** Types into the field and lets the half-second typing delay pass (the app reads the wall clock too). */
    private static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        try {
            // The short real sleep moves the wall clock forward, since only the looper clock is
            // advanced by idleFor.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // 600 ms on the looper clock is longer than the half-second typing delay, so the pending
        // search is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Searches "Sahil" in the first stop's field and taps the one result. */
    private static void searchSahil(Search_address search) {
        ListView list = search.findViewById(R.id.lst_search);
        // The old adapter is kept because results arrive as a new adapter. The wait below only
        // ends once a different, non-null adapter is set.
        ListAdapter before = list.getAdapter();
        type(search.findViewById(R.id.edit_way_point_address_name_1), "Sahil");
        waitFor("the results", () -> list.getAdapter() != before && list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    private static String names() throws Exception {
        JSONArray a = new JSONArray(utils.all_way_points);
        StringBuilder s = new StringBuilder();
        // Joins the route's names with "|". Two stops named A and B give "A|B", which lets one
        // assertEquals check both the names and their order.
        for (int i = 0; i < a.length(); i++) s.append(i == 0 ? "" : "|").append(a.getJSONObject(i).getString("name"));
        return s.toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void typingSearchesAndTapFillsSlot() {
        Search_address search = openSearch();
        ListView list = search.findViewById(R.id.lst_search);
        ListAdapter before = list.getAdapter();
        // "Sah" posts no search: after settle the list still has the same adapter.
        type(search.findViewById(R.id.edit_way_point_address_name_1), "Sah");
        settle();
        assertSame(before, list.getAdapter());

        searchSahil(search);
        // Position 1 is the first stop's slot. Tapping the result stores the full row name and its
        // coordinates there and writes the name into the field.
        NewOrderItemAddresses slot = POINTS.getByPosition(1);
        assertEquals("Sahil metrosu (Azərbaycan)", slot.getStreet());
        assertEquals(40.3718, slot.getLatitude(), 1e-9);
        assertEquals("Sahil metrosu (Azərbaycan)", text(search, R.id.edit_way_point_address_name_1));

        // Filling the box with the tapped address searches nothing.
        ListAdapter results = list.getAdapter();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
        assertSame(results, list.getAdapter());
        // A search that fails keeps the rows shown, and they can still be tapped.
        utils.API_URL = "http://127.0.0.1:1/";
        type(search.findViewById(R.id.edit_way_point_address_name_1), "Sahil m");
        settle();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Sahil metrosu (Azərbaycan)", text(search, R.id.edit_way_point_address_name_1));
    }

    @Test
    public void addStopRowAndClearPoint() {
        Search_address search = openSearch();
        View stop2 = search.findViewById(R.id.lin_way_point_address_2);
        // With stop 1 still empty, the add-stop menu item leaves the second stop row hidden. It
        // only appears once stop 1 is filled.
        shadowOf(search).clickMenuItem(R.id.add_new_address);
        assertEquals(View.GONE, stop2.getVisibility());

        searchSahil(search);
        shadowOf(search).clickMenuItem(R.id.add_new_address);
        assertEquals(View.VISIBLE, stop2.getVisibility());
        search.findViewById(R.id.img_way_point_clear_1).performClick();
        assertNull(POINTS.getByPosition(1));
        assertEquals("", text(search, R.id.edit_way_point_address_name_1));
        // Clearing stop 1 removes its slot and empties its field. One address remains in the list.
        assertEquals(1, POINTS.getAddressList().size());
    }

    @Test
    public void pickOnMapFillsSlot() {
        Search_address search = openSearch();
        // The map first settles on the user's own position, and names it.
        waitFor("the map's own address", () -> !search.MY_CURRENT_LOCATION_ADDRESS_NAME.isEmpty());
        // The pin for stop 1 swaps the list panel for the map. Moving the camera then names the
        // centre and stores it in slot 1.
        search.findViewById(R.id.img_way_point_pin_1).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.lin_map).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.relat_list).getVisibility());
        Search_address.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.3779, 49.8618), 16));
        waitFor("the picked address", () -> POINTS.getByPosition(1) != null);
        NewOrderItemAddresses slot = POINTS.getByPosition(1);
        assertEquals("Port Baku Mall,  Neftçilər prospekti 151", slot.getStreet());
        assertEquals(40.3779, slot.getLatitude(), 1e-9);
        assertEquals(slot.getStreet(), text(search, R.id.edit_way_point_address_name_1));

        // Confirming the map closes it and brings back the list with the order button.
        search.findViewById(R.id.txt_map_tesdiqle).performClick();
        assertEquals(View.GONE, search.findViewById(R.id.lin_map).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.relat_list).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.txt_sifarish_et).getVisibility());
    }

    @Test
    public void changeModeSendsAPointPickedOnTheMapWithoutLocationPermission() {
        // Seeds the slots directly, with no location fix, so the change-address mode
        // (ADDRESS_CHANGE_TYPE 1) opens without a known current position or location permission.
        POINTS.addAddress(0, 1, "28 May metrosu", ".", 40.3797, 49.8486);
        POINTS.addAddress(4, 5, "Sahil metrosu", ".", 40.3718, 49.8436);
        Search_address search = start(Search_address.class, new Intent(app(), Search_address.class).putExtra("ADDRESS_CHANGE_TYPE", 1));
        search.findViewById(R.id.img_end_address_pin).performClick();
        Search_address.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.3779, 49.8618), 16));
        // The end pin writes into position 4, the slot seeded as the destination.
        waitFor("the picked address", () -> POINTS.getByPosition(4) != null);
        assertEquals(40.3779, POINTS.getByPosition(4).getLatitude(), 1e-9);
        search.findViewById(R.id.txt_sifarish_et).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void confirmReturnsRouteAndMapPricesIt() throws Exception {
        Search_address search = openSearch();
        View confirm = search.findViewById(R.id.txt_sifarish_et);
        // Confirming with only the pickup filled does nothing; the screen stays open until a
        // destination is chosen.
        confirm.performClick();
        assertFalse(search.isFinishing());

        searchSahil(search);
        confirm.performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The route holds pickup then destination, in slot order.
        assertEquals("28 May metrosu (Dilarə Əliyeva küç.)|Sahil metrosu (Azərbaycan)", names());

        // The result is handed back to the bottom menu for the stored request. Once it arrives,
        // the menu prices the route and shows the start-order button with the destination.
        shadowOf(bottom).receiveResult(request, Activity.RESULT_OK, new Intent());
        waitFor("the price", () -> bottom.findViewById(R.id.txt_start_zakaz).isShown());
        assertEquals("Sahil metrosu (Azərbaycan)", text(bottom, R.id.txt_destination_zakaz));
    }

    @Test
    public void listShowsAdvertsAndPastDestinations() {
        Backend.Customer c = Backend.addCustomer(PHONE, "Aysel", "Məmmədova");
        c.homeName = "Nizami metrosu";
        c.homeLat = 40.3796;
        c.homeLng = 49.8301;
        // Three ended orders and one cancelled one. The expected list below includes neither
        // "Nizami metrosu", though an ended order went there and it is the home address, nor a
        // second "Sahil metrosu" row for the repeat destination.
        Backend.addPastOrder(c, Backend.ENDED, "28 May metrosu", "Nizami metrosu");
        Backend.addPastOrder(c, Backend.ENDED, "28 May metrosu", "Sahil metrosu");
        Backend.addPastOrder(c, Backend.CANCELLED, "Nizami metrosu", "Sahil metrosu");
        Backend.addPastOrder(c, Backend.ENDED, "Sahil metrosu", "28 Mall");
        ListAdapter list = ((ListView) openSearch(c).findViewById(R.id.lst_search)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) shown.add(((SearchRowItemAddress) list.getItem(i)).getname());
        // Compares names and their order together, so both which rows appear and where they appear
        // are checked.
        assertEquals(Arrays.asList("Gənclik Mall", "28 Mall", "Port Baku Mall", "Sahil metrosu"), shown);
    }

    @Test
    public void wayPointCalculateWritesSlotOrder() throws Exception {
        Search_address search = start(Search_address.class, new Intent(app(), Search_address.class));
        // Slots are added out of order (4, 0, 2) to show that WAY_POINT_CALCULATE writes them
        // sorted by position.
        POINTS.addAddress(4, 5, "Son", ".", 40.37, 49.84);
        POINTS.addAddress(0, 1, "Başlanğıc", ".", 40.38, 49.85);
        POINTS.addAddress(2, 3, "Dayanacaq", ".", 40.39, 49.86);
        search.WAY_POINT_CALCULATE();
        assertEquals("Başlanğıc|Dayanacaq|Son", names());
        // The middle entry's id is 3, the second number passed with slot 2 above.
        assertEquals(3, new JSONArray(utils.all_way_points).getJSONObject(1).getInt("id"));
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
    }

    @Test
    public void adapterSplitsNameAndCityAndReadsDecimalComma() throws Exception {
        Search_address search = start(Search_address.class, new Intent(app(), Search_address.class));
        List<SearchRowItemAddress> rows = Arrays.asList(
                new SearchRowItemAddress(7, "advert", "Gənclik Mall (Nərimanov)", "", "Az", "", "40,4003", "49,8531"),
                new SearchRowItemAddress(0, "", "Sahil metrosu", "", "Az", "", "40.3718", "49.8436"));
        // The private row list is replaced by reflection, so the click below resolves to these two
        // rows and not to a fetched list.
        Field field = Search_address.class.getDeclaredField("rowItemsAddress");
        field.setAccessible(true);
        field.set(search, rows);
        ListView list = search.findViewById(R.id.lst_search);
        list.setAdapter(search.new CustomListAdapterAddress(search, R.layout.taxi_search_list_item, rows));

        View split = list.getAdapter().getView(0, null, list);
        // A name with a parenthesised part is split: the text before it becomes the name (trimmed
        // here because of the space before the bracket), and the inside becomes a visible
        // description. A name without brackets hides the description.
        assertEquals("Gənclik Mall", text(split, R.id.txt_dest_address).trim());
        assertEquals("Nərimanov", text(split, R.id.txt_dest_address_description));
        assertEquals(View.VISIBLE, split.findViewById(R.id.txt_dest_address_description).getVisibility());
        View plain = list.getAdapter().getView(1, null, list);
        assertEquals("Sahil metrosu", text(plain, R.id.txt_dest_address));
        assertEquals(View.GONE, plain.findViewById(R.id.txt_dest_address_description).getVisibility());

        // Focusing stop 1's field decides which slot the tapped row fills.
        search.findViewById(R.id.edit_way_point_address_name_1).requestFocus();
        list.performItemClick(split, 0, 0);
        NewOrderItemAddresses slot = POINTS.getByPosition(1);
        // The row's "40,4003" and "49,8531" use a decimal comma and are read as 40.4003 and
        // 49.8531. The slot keeps the unsplit name with its brackets.
        assertEquals(40.4003, slot.getLatitude(), 1e-9);
        assertEquals(49.8531, slot.getLongitude(), 1e-9);
        assertEquals("Gənclik Mall (Nərimanov)", slot.getStreet());
    }
}
