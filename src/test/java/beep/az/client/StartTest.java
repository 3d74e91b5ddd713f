/*
 * Checks that the package's launch intent resolves to the login activity and that its phone field
 * is showing. It then steps the bottom-menu activity through every navigation item, asserting
 * after each step which fragment is visible. Last, it recreates the activity and checks that
 * exactly one fragment, the map, is visible and that the map item is selected.
 */
package beep.az.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import beep.az.client.BottomMenu.BottomM;
import beep.az.client.Login.T_Login;
import beep.az.client.Mapp.Mapp;
import beep.az.client.MyPage.MenimHesabim;
import beep.az.client.Notifications.Notification;
import beep.az.client.PaymentMethod.Payment_method;
import beep.az.client.Sifarishlerim.Sifarishler;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {

    @Test
    public void launcherOpensLoginAndBottomMenuShowsEachTab() {
        Intent launch = app().getPackageManager()
                .getLaunchIntentForPackage("beep.az.client");
        assertEquals(T_Login.class.getName(), launch.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so its views are attached
        // when isShown is checked.
        assertTrue(Robolectric.buildActivity(T_Login.class, launch).setup().get().findViewById(R.id.edit_phone).isShown());

        ActivityController<BottomM> controller = Robolectric.buildActivity(BottomM.class).setup();
        BottomM activity = controller.get();
        // Idling the main looper lets fragment transactions posted during setup finish before the
        // fragment manager is queried.
        shadowOf(Looper.getMainLooper()).idle();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(visible(activity, Mapp.class));
        // items and shown are parallel arrays: index i pairs a menu item with the fragment class
        // that must be visible after selecting it. The map comes last, so the loop ends on the
        // starting tab.
        int[] items = {R.id.navigation_orders, R.id.navigation_payment, R.id.navigation_notifications,
                R.id.navigation_my_profile, R.id.navigation_map};
        Class<?>[] shown = {Sifarishler.class, Payment_method.class, Notification.class, MenimHesabim.class, Mapp.class};
        for (int i = 0; i < items.length; i++) {
            nav.setSelectedItemId(items[i]);
            shadowOf(Looper.getMainLooper()).idle();
            // The fragment's simple name is the assertion message, so a failure names the tab that
            // did not appear.
            assertTrue(shown[i].getSimpleName(), visible(activity, shown[i]));
        }

        // A configuration change recreates the activity: the map alone is shown, its tab checked.
        nav.setSelectedItemId(R.id.navigation_payment);
        // Payment was selected just before, so the asserts below show that the selection is not
        // carried across recreation.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        int visible = 0;
        // Counting visible fragments catches a tab fragment left visible alongside the map after
        // recreation.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f.isVisible()) visible++;
        assertEquals(1, visible);
        assertTrue(visible(activity, Mapp.class));
        assertEquals(R.id.navigation_map, ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getSelectedItemId());
    }

    /**
     * Returns the visibility of the first fragment of the given type; false when none has been
     * added, so an unvisited tab counts as hidden.
     */
    private static boolean visible(BottomM activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.isVisible();
        }
        return false;
    }
}
