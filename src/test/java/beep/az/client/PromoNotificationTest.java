/*
 * Tests the payment tab's promo screens and the notifications tab against the in-process Backend.
 * A customer is added before each test. openTab opens the app as that customer on one bottom-menu
 * tab and returns the matching fragment's view, keeping the activity in the bottom field for
 * screens started from it. The tests cover rejecting short promo codes, crediting a friend's code,
 * copying and sharing one's own code, and listing notifications and marking them read.
 */
package beep.az.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import beep.az.client.BottomMenu.BottomM;
import beep.az.client.Notifications.Notification;
import beep.az.client.PaymentMethod.Payment_method;
import beep.az.client.PromoAksiya.EnterPromoCode;
import beep.az.client.PromoAksiya.Promo;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PromoNotificationTest extends AppTest {

    /**
     * Each test adds this customer before opening the app. The tests compare its Backend record,
     * such as balance and promo, with what the screens show.
     */
    private Backend.Customer customer;
    private BottomM bottom;

    @Before
    public void addCustomer() {
        customer = Backend.addCustomer("+994707654321", "Nigar", "Hüseynova");
    }

    /** Opens the app on the given tab and returns that tab's view. */
    private View openTab(int item, Class<? extends Fragment> type) {
        // Granting a location fix first means no permission prompt appears on the map, so the
        // selected tab stays in front.
        locationFix(40.40, 49.86); // granted, so the map asks for no permission
        bottom = openApp(customer);
        ((BottomNavigationView) bottom.findViewById(R.id.nav_view)).setSelectedItemId(item);
        // Selecting a tab commits the fragment change asynchronously. Idling the main looper runs
        // it, so the loop below can find the fragment and its view.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : bottom.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        // Reached when no fragment of the requested type is attached, so a wrong tab id fails with
        // the fragment's name.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void enterPromoCodeSendsOnlySixOrMoreCharacters() {
        String friendsCode = Backend.addCustomer("+994709998877", "Ramil", "Quliyev").promo;
        openTab(R.id.navigation_payment, Payment_method.class).findViewById(R.id.frame_promo_code).performClick();
        EnterPromoCode screen = start(EnterPromoCode.class, started(bottom, EnterPromoCode.class));
        EditText field = screen.findViewById(R.id.edit_promo);
        View send = screen.findViewById(R.id.txt_promo_send);

        // "YENI3" has five characters, one short of the six needed. The field shows an error, and
        // after settle the balance is still "0.00", so no request changed it.
        field.setText("YENI3");
        send.performClick();
        assertEquals("Promo kodu daoğru daxil etdiyinizdən əmin olun.", String.valueOf(field.getError()));
        settle();
        assertEquals("0.00", customer.balance);

        field.setText(friendsCode);
        send.performClick();
        // The send button is disabled while the request is in flight, which keeps a second tap
        // from sending the same code again.
        assertFalse(send.isEnabled());
        waitFor("the server's message", () -> "Balansınıza 2.00 ₼ əlavə olundu".equals(ShadowToast.getTextOfLatestToast()));
        // The friend's code adds 2.00 to the balance. The toast text and the Backend balance must
        // agree.
        assertEquals("2.00", customer.balance);
    }

    @Test
    public void promoCopiesAndSharesOwnCode() {
        openTab(R.id.navigation_payment, Payment_method.class).findViewById(R.id.frame_promo_aksiya).performClick();
        Promo screen = start(Promo.class, started(bottom, Promo.class));
        assertEquals(customer.promo, text(screen.getWindow().getDecorView(), R.id.txt_promo_code));

        // Tapping the code copies it as the clipboard's first item and confirms with a toast.
        screen.findViewById(R.id.txt_promo_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(customer.promo, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Kopyalandı", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.txt_promo_share).performClick();
        // Sharing starts a chooser that wraps an ACTION_SEND intent whose text is the link
        // followed by the customer's own code.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://taxi-app.example/" + customer.promo, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationsListAndTapMarksRead() {
        Backend.Notice plain = Backend.addNotification(customer, "Endirim", "Bu gün 20% endirim");
        // The first notice gets a relative image path and stays unread. The second gets a full URL
        // under API_URL and is already marked read, so the two rows differ in both icons.
        plain.imgUrl = "img/ad.png";
        Backend.Notice ad = Backend.addNotification(customer, "Yeni tarif", "Biznes tarifi əlavə olundu");
        ad.imgUrl = utils.API_URL + "img/ad.png";
        ad.read = 1;
        View root = openTab(R.id.navigation_notifications, Notification.class);
        ListView lst = root.findViewById(R.id.lst);
        // The empty-list background is hidden because two notices exist.
        assertEquals(View.GONE, root.findViewById(R.id.img_order_background).getVisibility());
        assertEquals(2, lst.getAdapter().getCount());

        View first = lst.getAdapter().getView(0, null, lst), second = lst.getAdapter().getView(1, null, lst);
        assertEquals("Endirim", text(first, R.id.txt_message_title));
        assertEquals("Bu gün 20% endirim", text(first, R.id.txt_message));
        assertEquals(plain.date, text(first, R.id.txt_message_date));
        // The unread row shows the read marker and no advert image. The read row hides the marker
        // with INVISIBLE, and only its full URL produces a visible advert.
        assertEquals(View.VISIBLE, first.findViewById(R.id.img_read).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.img_notifi_ad).getVisibility());
        assertEquals("Yeni tarif", text(second, R.id.txt_message_title));
        assertEquals(View.INVISIBLE, second.findViewById(R.id.img_read).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.img_notifi_ad).getVisibility());
        // The image is checked on the list's own child view, not on the view built by getView
        // above. getView with a null convertView makes a new row that the image loader never
        // fills.
        waitForImage("the advert", () -> lst.getChildAt(1).findViewById(R.id.img_notifi_ad), 240);

        // Tapping marks the notice read in the Backend first. The on-screen row then hides its
        // marker, so both the server state and the redraw are checked.
        lst.performItemClick(first, 0, 0);
        waitFor("the notification to be read", () -> plain.read == 1);
        waitFor("the row shown as read", () -> lst.getChildAt(0).findViewById(R.id.img_read).getVisibility() == View.INVISIBLE);
    }
}
