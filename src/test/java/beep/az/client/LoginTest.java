/*
 * Tests of the login form and of a stored session. Each test seeds a customer in Backend, starts
 * T_Login or BottomM, and checks the keys written to the "u_details" shared preferences. A login
 * goes through only with the code the Backend recorded for that phone; a wrong code leaves the
 * preferences empty and starts no activity. A session saved before launch leads to BottomM, shows
 * a restriction dialog for a blocked customer, or is cleared once Backend.expireSessions has run.
 * The logIn helper is shared by the first and last tests and needs the code field already shown.
 */
package beep.az.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import beep.az.client.BottomMenu.BottomM;
import beep.az.client.Login.T_Login;

import backend.Backend;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Log in, come back with a saved session, session expiry. */
public class LoginTest extends AppTest {

    /**
     * Reads the preferences file the session keys are checked in; callers pass null or 0 as
     * defaults so that a missing key can be told apart from a stored one.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("u_details", Context.MODE_PRIVATE);
    }

    @Test
    public void firstStartLogsInWithTheTextedCode() {
        Backend.Customer c = Backend.addCustomer("+994501112233", "Aysel", "Quliyeva");
        T_Login login = start(T_Login.class, new Intent(app(), T_Login.class));
        EditText phone = login.findViewById(R.id.edit_phone), code = login.findViewById(R.id.edit_code);

        login.findViewById(R.id.txt_send).performClick();
        // With the phone field still empty, tapping send has to put an error on that field.
        assertNotNull("empty phone", phone.getError());
        phone.setText(c.phone);
        login.findViewById(R.id.txt_send).performClick();
        waitFor("the code field", () -> login.findViewById(R.id.lin_code).isShown());

        String texted = Backend.sms.lastCode(c.phone);
        // Types a code that can never match the texted one: "1111" if the Backend sent "0000",
        // otherwise "0000". The wrong-code path is then tested whatever code was generated.
        code.setText("0000".equals(texted) ? "1111" : "0000");
        login.findViewById(R.id.txt_confirm).performClick();
        waitFor("the wrong code error", () -> code.getError() != null);
        settle();
        // After a rejected code the form must neither open the map nor store a phone.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(prefs().getString("u_phone", null));

        // The same form is reused, so the correct code replaces the wrong one in the code field.
        logIn(login, c);
        assertEquals(c.phone, prefs().getString("u_phone", null));
        assertEquals(c.id, prefs().getInt("u_id", 0));
        // The stored access token has to equal utils.device_access_token, and the next assertion
        // requires that token to be non-empty.
        assertEquals(utils.device_access_token, prefs().getString("access_token", null));
        assertTrue(utils.device_access_token.length() > 0);
    }

    /** Confirms the texted code in the form and waits for the map. */
    private static void logIn(T_Login login, Backend.Customer c) {
        ((EditText) login.findViewById(R.id.edit_code)).setText(Backend.sms.lastCode(c.phone));
        login.findViewById(R.id.txt_confirm).performClick();
        // Fails unless the confirm tap launched BottomM.
        started(login, BottomM.class);
    }

    @Test
    public void savedSessionGoesStraightToTheMapWithTheServersBalance() {
        Backend.Customer c = Backend.addCustomer("+994501112244", "Rauf", "Əliyev");
        c.balance = "7.40";
        // One chained assignment sets both the latitude and the longitude to null.
        c.homeLat = c.homeLng = null; // no saved home
        BottomM bottom = openApp(c);
        // The balance row shows the server's string with the manat sign appended, so "7.40"
        // becomes "7.40 ₼".
        waitFor("the balance", () -> "7.40 ₼".equals(((TextView) bottom.findViewById(R.id.txt_cashback)).getText().toString()));
    }

    @Test
    public void restrictedCustomerGetsTheDialogAndStays() {
        Backend.Customer c = Backend.addCustomer("+994501112255", "Nigar", "Həsənova");
        // A blocked status on a customer with a saved session is what brings up the restriction
        // dialog.
        c.status = Backend.BLOCKED;
        savedSession(c);
        T_Login login = start(T_Login.class, new Intent(app(), T_Login.class));
        waitFor("the restriction dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("24 saat"));
        settle();
        // A restricted customer stays on the login screen: nothing is started and the activity is
        // not finishing.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void expiredSessionLogsOut() throws Exception {
        Backend.Customer c = Backend.addCustomer("+994501112266", "Tural", "Məmmədov");
        savedSession(c);
        T_Login login = start(T_Login.class, new Intent(app(), T_Login.class));
        // The Intent that T_Login started is kept and replayed below, so the expiry reaches the
        // map screen and not the login check.
        Intent next = started(login, BottomM.class);
        Backend.expireSessions();
        // The map's first order check is answered with the 401 body.
        BottomM bottom = start(BottomM.class, next);
        // Once the map's request meets the expired session, both the phone and the token have to
        // be removed and BottomM has to finish.
        waitFor("the session to be cleared", () -> prefs().getString("u_phone", null) == null);
        assertNull(prefs().getString("access_token", null));
        waitFor("BottomM to finish", bottom::isFinishing);
    }

    @Test
    public void sessionExpiredWhileClosedIsClearedAndTheFormLogsInAgain() {
        Backend.Customer c = Backend.addCustomer("+994501112277", "Leyla", "Kərimova");
        savedSession(c);
        // Expiring sessions before T_Login starts makes the login screen's own check find the
        // stale session.
        Backend.expireSessions();
        T_Login login = start(T_Login.class, new Intent(app(), T_Login.class));
        waitFor("the session to be cleared", () -> prefs().getString("u_phone", null) == null);
        assertNull(prefs().getString("access_token", null));

        ((EditText) login.findViewById(R.id.edit_phone)).setText(c.phone);
        // After the session is cleared the form works as on a first start: send the phone, then
        // confirm the texted code.
        login.findViewById(R.id.txt_send).performClick();
        waitFor("the code field", () -> login.findViewById(R.id.lin_code).isShown());
        logIn(login, c);
        assertEquals(utils.device_access_token, prefs().getString("access_token", null));
        assertEquals(c.phone, prefs().getString("u_phone", null));
    }
}
