package beep.az.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;

import beep.az.client.BottomMenu.BottomM;
import beep.az.client.Details.UDetails;
import beep.az.client.Login.T_Login;
import beep.az.client.Mapp.Mapp;
import beep.az.client.Mapp.NewOrderItemAddresses;
import beep.az.client.Socket.SocketManager;

import backend.Backend;

import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the backend stand-in, and puts back the process-wide state that the app keeps in statics,
 * since Robolectric runs every test in the same process.
 */
@RunWith(AppRunner.class)
public abstract class AppTest {

    /**
     * Set with -Dbackend.port. The HTTP server takes this port and the Socket.IO server the next
     * one, 8086 and 8087 by default.
     */
    static final int PORT = Integer.getInteger("backend.port", 8086);

    @Before
    public void startBackend() throws Exception {
        // Android creates the manifest's providers at launch, Robolectric only on first use: start
        // the one that hands Picasso its context.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Runs before every test, against the one server that all test classes share.
        Backend.start(PORT, PORT + 1);
        Backend.reset();
        // These use the same ports as Backend.start above. GEOCODING_URL and DIRECTIONS_URL were
        // copied from API_URL at class load, so they are set again too.
        utils.API_URL = "http://127.0.0.1:" + PORT + "/";
        utils.API_SOCKET_URI = "http://127.0.0.1:" + (PORT + 1);
        utils.GEOCODING_URL = utils.API_URL;
        utils.DIRECTIONS_URL = utils.API_URL + "directions/";
        utils.device_access_token = "";
        utils.all_way_points = "";
        // No order in progress, as on a fresh launch.
        utils.Order_id = "";
        utils.Order_status = 0;
        utils.Order_price = "0";
        utils.Order_taxi_driver_phone = "";
        utils.POLYLINE_RESULT = null;
        utils.TIP_0 = utils.TIP_1 = utils.TIP_2 = utils.TIP_3 = utils.TIP_4 = "";
        // The next UDetails.getInstance builds a new one with this test's context.
        setStatic(UDetails.class, "instance", null);
        // Disconnect the previous test's socket before dropping it, so only the new one talks to
        // the server.
        Object socket = getStatic(SocketManager.class, "instance");
        if (socket != null) ((SocketManager) socket).disconnect();
        setStatic(SocketManager.class, "instance", null);
        NewOrderItemAddresses.getInstance().clearAddressList();
        // Zero means no location yet; tests wait for myLocation_x to move off it.
        Mapp.myLocation_x = Mapp.myLocation_y = 0.0;
        Mapp.MY_CURRENT_LOCATION_ADDRESS_NAME = "";
        // Tests wait for map to become non-null, so the previous test's map must not count.
        Mapp.map = null;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; replies from the server come in meanwhile. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Fails the test after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs every main-looper task that is due, such as a finished AsyncTask's
            // onPostExecute, without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // Gives the network threads time to deliver.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for Picasso to put the stand-in's image, this many px wide, in the view; its batch delay needs the clock to move. */
    static void waitForImage(String what, Supplier<ImageView> view, int width) {
        waitFor(what, () -> {
            // Moves the clock 50 ms per round, so Picasso's delayed batch gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Drawable image = view.get().getDrawable();
            // Only a bitmap of the expected width counts; any other drawable keeps the loop
            // waiting.
            return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap().getWidth() == width;
        });
    }

    /** Lets replies already on their way arrive, for checks that something did not happen. */
    static void settle() {
        // A fixed 700 ms, with no condition to end it early.
        long end = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Tells ActivityManager which activity is on top, as Android would. */
    static void onTop(Class<? extends Activity> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), activity);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Set before the activity is built, so code that asks which activity is on top already
        // sees it during create.
        onTop(type);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup() takes the activity through create, start and resume, as a launch would.
        return controller.setup().get();
    }

    /** The activity that the given one started next, waiting for it. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            // Each read consumes one recorded intent, so intents for other activities are dropped
            // here.
            Intent next = shadowOf(from).getNextStartedActivity();
            // Intents without a component, such as ACTION_DIAL, are skipped.
            while (next != null && (next.getComponent() == null || !type.getName().equals(next.getComponent().getClassName()))) {
                next = shadowOf(from).getNextStartedActivity();
            }
            found[0] = next;
            return next != null;
        });
        return found[0];
    }

    /** A location fix that the device knows before the app asks. */
    static void locationFix(double lat, double lng) {
        // Granted first, so the app's permission check passes before it asks for a location.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both providers report the same point, whichever one the app reads.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** The saved session of this customer, as a past login left it. */
    static void savedSession(Backend.Customer customer) {
        // The file and key names must be the ones the app reads at launch. The id is narrowed to
        // int.
        app().getSharedPreferences("u_details", Context.MODE_PRIVATE).edit()
                .putString("u_phone", customer.phone)
                .putInt("u_id", (int) customer.id)
                .putString("access_token", Backend.tokenFor(customer))
                .commit();
    }

    /** Starts the app with the customer's saved session: T_Login loads the profile and opens BottomM. */
    static BottomM openApp(Backend.Customer customer) {
        savedSession(customer);
        // Robolectric does not launch started activities, so BottomM is built from the intent
        // T_Login sent.
        T_Login login = start(T_Login.class, new Intent(app(), T_Login.class));
        BottomM bottom = start(BottomM.class, started(login, BottomM.class));
        // Tests send server events next, so wait until the server has this customer's socket
        // joined.
        waitFor("the socket to join", () -> Backend.isJoined(customer.id));
        return bottom;
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // The fields are private.
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
