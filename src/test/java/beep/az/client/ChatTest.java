/*
 * Robolectric tests for the in-ride chat with the driver. Each test logs in through openApp,
 * orders a ride home from the map and has the backend accept it, then opens Message_driver from
 * the map's message button. It checks the rows the chat list shows, what the backend stores, and
 * the unread badge on the map. Driver messages come from Backend.driverMessage, while the
 * customer's text is typed and sent through the chat screen.
 */
package beep.az.client;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import beep.az.client.BottomMenu.BottomM;
import beep.az.client.Mapp.Mapp;
import beep.az.client.Messages.Message_driver;

import backend.Backend;


import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTest {

    /**
     * The customer's phone; the backend looks up and accepts the current order by it.
     */
    static final String PHONE = "+994507654321";

    private BottomM bottom;
    private Mapp mapp;
    private Backend.Order order;

    /** Logs in, orders a ride home from the map, and a driver takes it. */
    private void orderWithDriver() {
        Backend.Customer c = Backend.addCustomer(PHONE, "Nigar", "Əliyeva");
        c.homeName = "Gənclik Mall";
        c.homeLat = 40.4003;
        c.homeLng = 49.8531;
        locationFix(40.3797, 49.8486);
        // The device can play the app's sounds (the new-message sound among them).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        bottom = openApp(c);
        for (Fragment f : bottom.getSupportFragmentManager().getFragments()) if (f instanceof Mapp) mapp = (Mapp) f;
        // The order below starts from the location fix, so the test waits until Mapp has both the
        // map and a non-zero latitude.
        waitFor("the map and the fix", () -> Mapp.map != null && Mapp.myLocation_x != 0.0);
        mapp.getView().findViewById(R.id.frame_txt_home).performClick();
        waitFor("the price", () -> mapp.getView().findViewById(R.id.txt_start_zakaz).getVisibility() == View.VISIBLE);
        mapp.getView().findViewById(R.id.txt_start_zakaz).performClick();
        waitFor("the order", () -> Backend.currentOrder(PHONE) != null);
        // The backend accepts this phone's current order. The wait then checks that the app copied
        // the driver name and the order id into utils.
        order = Backend.accept(PHONE);
        waitFor("the driver", () -> "Elvin".equals(utils.Order_taxi) && utils.Order_id.equals(String.valueOf(order.id)));
    }

    /** Taps frame_mesaj on the map and waits for the chat history. */
    private Message_driver openChat(int rows) {
        mapp.getView().findViewById(R.id.frame_mesaj).performClick();
        Message_driver chat = start(Message_driver.class, started(bottom, Message_driver.class));
        // The history arrives by a request, so the list is ready only once the adapter exists and
        // holds exactly the expected number of rows.
        waitFor("the history", () -> list(chat).getAdapter() != null && list(chat).getAdapter().getCount() == rows);
        return chat;
    }

    private static ListView list(Message_driver chat) {
        return chat.findViewById(R.id.lst_message);
    }

    /** The row's text, on the driver's side or the customer's as the row shows it. */
    private static String row(Message_driver chat, int position) {
        ListAdapter adapter = list(chat).getAdapter();
        // Passing no convertView makes the adapter inflate a fresh row for the position.
        View row = adapter.getView(position, null, list(chat));
        boolean driver = row.findViewById(R.id.lin_driver).getVisibility() == View.VISIBLE;
        // Exactly one of the two sides must be visible in a row.
        assertEquals(!driver, row.findViewById(R.id.lin_client).getVisibility() == View.VISIBLE);
        TextView text = row.findViewById(driver ? R.id.txt_driver_message : R.id.txt_client_message);
        return (driver ? "taxi: " : "client: ") + text.getText();
    }

    @Test
    public void chatShowsTheHistoryOnEachSide() throws Exception {
        orderWithDriver();
        Backend.driverMessage("Salam, 5 dəqiqəyə çatıram");
        // This message is appended to the backend's stored chat directly, under the Backend class
        // lock, so it reaches the app only through the history request.
        synchronized (Backend.class) {
            order.chat.add(new Backend.ChatMessage("client", "Nigar", "Gözləyirəm"));
        }
        Message_driver chat = openChat(2);
        assertEquals("taxi: Salam, 5 dəqiqəyə çatıram", row(chat, 0));
        assertEquals("client: Gözləyirəm", row(chat, 1));
    }

    @Test
    public void sendingPostsTwoOrMoreCharacters() {
        orderWithDriver();
        Message_driver chat = openChat(0);
        EditText edit = chat.findViewById(R.id.edit_message);
        edit.setText("Gəlirəm");
        chat.findViewById(R.id.img_send).performClick();
        // The sent row appears and the box clears right away, before the server has stored the
        // message.
        assertEquals("client: Gəlirəm", row(chat, 0));
        assertEquals("", edit.getText().toString());
        waitFor("the server to store it", () -> order.chat.size() == 1);
        assertEquals("client", order.chat.get(0).sender);
        assertEquals("Gəlirəm", order.chat.get(0).message);

        edit.setText("a");
        chat.findViewById(R.id.img_send).performClick();
        // A one-character text must be neither shown nor sent; settle lets any reply arrive before
        // the counts are checked.
        settle();
        assertEquals(1, list(chat).getAdapter().getCount());
        assertEquals(1, order.chat.size());
    }

    @Test
    public void sendingAndDriverMessagesShowWhenTheHistoryFails() {
        orderWithDriver();
        utils.API_URL = "http://127.0.0.1:1/"; // the server can't be reached: the history fails
        mapp.getView().findViewById(R.id.frame_mesaj).performClick();
        Message_driver chat = start(Message_driver.class, started(bottom, Message_driver.class));
        // The history request fails on the unreachable port, yet the chat stays usable: a sent
        // message and a socket message from the driver still become rows.
        waitFor("the failure", () -> "Bağlantı yoxdur!".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) chat.findViewById(R.id.edit_message)).setText("Gəlirəm");
        chat.findViewById(R.id.img_send).performClick();
        Backend.driverMessage("Çatdım");
        waitFor("the driver's message", () -> list(chat).getCount() == 2);
        assertEquals("client: Gəlirəm", row(chat, 0));
        assertEquals("taxi: Çatdım", row(chat, 1));
    }

    @Test
    public void driverMessageAppearsInTheChatAndAsTheUnreadBadge() throws Exception {
        orderWithDriver();
        View badge = mapp.getView().findViewById(R.id.txt_message_1_icon);
        Backend.driverMessage("Çatdım");
        waitFor("the unread badge", () -> badge.getVisibility() == View.VISIBLE);
        Message_driver chat = openChat(1);
        // Opening the chat clears the map's unread badge.
        assertEquals(View.GONE, badge.getVisibility());

        Backend.driverMessage("Ağ Prius, girişin qarşısında");
        Thread.sleep(500); // the socket has it by now, but the list may change only on the UI thread
        list(chat).layout(0, 0, 480, 800); // ListView throws if its adapter changed without telling it
        waitFor("the new message", () -> list(chat).getAdapter().getCount() == 2);
        assertEquals("taxi: Ağ Prius, girişin qarşısında", row(chat, 1));
    }
}
