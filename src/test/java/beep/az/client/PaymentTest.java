/*
 * Tests of the payment tab (Payment_method) inside BottomM: choosing cash, cashback or card,
 * adding a card through InnerBrowser, deleting it, and settling a failed payment. Each test gets a
 * fresh customer from the @Before method and sets its Backend fields (payType, balance, card,
 * failed payment) before openPaymentTab. It then taps rows with tap and reads which check icons
 * are visible. The assertions map the server's pay types as 0 for cashback, 1 for cash and 2 for
 * card. Confirmations are read from the latest AlertDialog message, and refusals from toasts.
 */
package beep.az.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import beep.az.client.BottomMenu.BottomM;
import beep.az.client.Details.UDetails;
import beep.az.client.PaymentMethod.InnerBrowser;
import beep.az.client.PaymentMethod.Payment_method;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import backend.Backend;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PaymentTest extends AppTest {

    private Backend.Customer customer;
    private BottomM bottom;
    private View tab;

    @Before
    public void addCustomer() {
        customer = Backend.addCustomer("+994551112233", "Kamran", "Əliyev");
    }

    private void openPaymentTab() {
        locationFix(40.40, 49.86); // granted, so the map asks for no permission
        // Keeps BottomM and the payment fragment's root view in fields so tap and shown can work
        // on them.
        bottom = openApp(customer);
        ((BottomNavigationView) bottom.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_payment);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : bottom.getSupportFragmentManager().getFragments()) {
            if (f instanceof Payment_method) tab = f.getView();
        }
    }

    private void tap(int id) {
        // Runs the main looper after the click so that work posted by the click is done before the
        // next assertion.
        tab.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shown(int id) {
        return tab.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String confirmation() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** A card saved earlier (the stand-in otherwise saves one only when its card page is paid). */
    private static void saveCard(Backend.Customer c, String number) throws Exception {
        // Puts the card straight onto the Backend customer with the fixed id 77; the number is the
        // masked text the tab is expected to show.
        c.card = new Backend.Card(77L, number);
    }

    @Test
    public void choosingCashOrCashbackOrCardWithoutOne() {
        customer.payType = 0;
        customer.balance = "2.00";
        openPaymentTab();
        // Pay type 0 with a balance of 2.00 opens the tab with cashback ticked.
        assertTrue(shown(R.id.lin_balance) && shown(R.id.img_cashback_check));

        tap(R.id.frame_lin_cash);
        assertTrue(shown(R.id.img_cash_check) && !shown(R.id.img_cashback_check));
        assertEquals(app().getString(R.string.selected_payment_message_cash), confirmation());
        // Each choice is confirmed in an AlertDialog and is then written to the server's payType.
        waitFor("the cash pay type on the server", () -> customer.payType == 1);

        // A balance of exactly the minimum (2) is enough for cashback.
        tap(R.id.frame_lin_balance);
        assertTrue(shown(R.id.img_cashback_check) && !shown(R.id.img_cash_check));
        assertEquals(app().getString(R.string.selected_payment_message_cashback), confirmation());
        waitFor("the cashback pay type on the server", () -> customer.payType == 0);

        tap(R.id.frame_lin_card_num);
        // Without a saved card, the card row opens an offer dialog titled with the pay_card string
        // instead of selecting the card, so cashback stays ticked.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.pay_card), ((TextView) offer.findViewById(R.id.txt_bashliq)).getText().toString());
        assertTrue(shown(R.id.img_cashback_check));
    }

    @Test
    public void cashbackBelowMinimumIsRefused() {
        customer.balance = "1.99";
        openPaymentTab();
        tap(R.id.frame_lin_balance);
        // 1.99 is one step under the minimum of 2, so the choice is refused with a toast, cash
        // stays ticked and no confirmation dialog appears.
        assertEquals("CashBack balansınız yetərli deyil.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.img_cash_check) && !shown(R.id.img_cashback_check));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void addingCardThroughCardPage() {
        openPaymentTab();
        tap(R.id.frame_lin_card_num);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
        // The offer's ok button starts InnerBrowser, and Backend has exactly one card page whose
        // id ends the URL extra.
        Intent page = started(bottom, InnerBrowser.class);
        assertEquals(1, Backend.cardPages().size());
        assertTrue(page.getStringExtra("URL").endsWith("card/page/" + Backend.cardPages().get(0).id));
        InnerBrowser browser = start(InnerBrowser.class, page);

        // Paying the card page in Backend saves the card, after which the browser has to close and
        // the tab has to show the card number and the delete icon.
        assertTrue(Backend.payCard(customer.id));
        waitFor("the card page to close", browser::isFinishing);
        waitFor("the card number", () -> customer.card.number.equals(((TextView) tab.findViewById(R.id.txt_card_num)).getText().toString()));
        assertTrue(shown(R.id.img_delete));

        tap(R.id.frame_lin_card_num);
        // Once a card exists, the same row selects it and confirms with the bank card message.
        assertTrue(shown(R.id.img_plastik_card_check) && !shown(R.id.img_cash_check));
        assertEquals(app().getString(R.string.selected_payment_message_bank_kard), confirmation());
        waitFor("the card pay type on the server", () -> customer.payType == 2);
    }

    @Test
    public void deletingCardNeedsTheIconFirst() throws Exception {
        saveCard(customer, "4169 73** **** 1234");
        customer.payType = 2;
        openPaymentTab();
        assertEquals("4169 73** **** 1234", ((TextView) tab.findViewById(R.id.txt_card_num)).getText().toString());

        tap(R.id.txt_delete_pay_card);
        settle();
        // Tapping the delete text before the delete icon has been opened must leave the card in
        // place.
        assertNotNull(customer.card);

        tap(R.id.img_delete);
        // The delete icon opens the confirmation row, and its delete text hides that row and
        // removes the card on the server.
        assertTrue(shown(R.id.lin_delete_paycard));
        tap(R.id.txt_delete_pay_card);
        assertFalse(shown(R.id.lin_delete_paycard));
        waitFor("the card to be deleted", () -> customer.card == null);
        // The tab then shows no card and the cash that the server now holds.
        waitFor("the tab without the card", () -> !shown(R.id.img_delete));
        // Without a card, the number field falls back to the plastik_kart string.
        assertEquals(app().getString(R.string.plastik_kart), ((TextView) tab.findViewById(R.id.txt_card_num)).getText().toString());
        assertTrue(shown(R.id.img_cash_check) && !shown(R.id.img_plastik_card_check));
    }

    @Test
    public void failedPaymentRetryUnpaidThenPaid() throws Exception {
        saveCard(customer, "4169 73** **** 1234");
        customer.payType = 2;
        customer.failPayment("3.40");
        openPaymentTab();

        tap(R.id.frame_lin_card_num);
        // With a failed payment pending, the card tap shows the failure dialog with the amount
        // instead of selecting the card.
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) failed.findViewById(R.id.txt_message)).getText().toString().contains("3.40 ₼"));
        failed.findViewById(R.id.txt_ok).performClick();
        waitFor("the failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Diqqət ! Uğursuz əməliyyat"));
        waitFor("cash on the server", () -> customer.payType == 1);
        waitFor("the cash tick", () -> shown(R.id.img_cash_check) && !shown(R.id.img_plastik_card_check));
        // After the failed attempt, the server, the tab and the locally stored UDetails all hold
        // cash (1).
        assertEquals(1, UDetails.getInstance(app()).getPayType());
        // A retry that the server fails, with no reply, fails the same way.
        Backend.failing.add("payposterror_card");
        ShadowToast.reset();
        tap(R.id.frame_lin_card_num);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
        waitFor("the failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Diqqət ! Uğursuz əməliyyat"));
        // Cleared so that the retry after the Backend payment is not made to fail as well.
        Backend.failing.clear();

        // Marks the failed payment as paid in Backend, so the next attempt is confirmed and
        // failedPaymentId drops to 0.
        Backend.payFailedPayment(customer.id);
        tap(R.id.frame_lin_card_num);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
        waitFor("the payment", () -> customer.failedPaymentId == 0 && "Təsdiqləndi".equals(ShadowToast.getTextOfLatestToast()));
        // The reloaded profile no longer holds the failed payment, so the card can be chosen again.
        waitFor("the reload", () -> UDetails.getInstance(app()).getFailedPaymentId() == 0);
        tap(R.id.frame_lin_card_num);
        // With no failed payment left, the card tap selects the card and the server's pay type
        // becomes 2.
        waitFor("the card pay type on the server", () -> customer.payType == 2);
    }
}
