/*
 * Hosts the client's main screen, a bottom navigation bar that switches among five fragments in
 * one container by hiding and showing them rather than replacing them. onCreate restores the saved
 * user id, phone and access token into the UDetails singleton and utils, restyles the tab titles,
 * subscribes to a push topic and applies the saved language. It then starts the location-settings
 * check and the in-app update check. The activity and its context are kept in static fields so
 * static helpers such as LogOut and restartapp can reach them, and those helpers work only once
 * the fields are set. Back presses return to the map tab, and on the map tab a second press exits.
 */
package beep.az.client.BottomMenu;

import static com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import beep.az.client.Details.UDetails;
import beep.az.client.Mapp.Mapp;
import beep.az.client.MyPage.MenimHesabim;
import beep.az.client.Notifications.Notification;
import beep.az.client.PaymentMethod.Payment_method;
import beep.az.client.R;
import beep.az.client.Sifarishlerim.Sifarishler;
import beep.az.client.utils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

public class BottomM extends FragmentActivity  {

    Menu menu;
    public static Activity activity;
    public static Context context;
    public static SharedPreferences prefs;
    public static UDetails uDetails;

    private static final String TAG = "" ;

    /**
     * Request code passed with the location-settings resolution dialog in enableLoc.
     */
    public static final int REQUEST_LOCATION = 1;
    /**
     * Request code handled in onRequestPermissionsResult: a grant starts enableLoc, anything else
     * finishes the activity.
     */
    private static final int REQUEST_INTERNET = 200;

    public static MediaPlayer music_3;
    public static MediaPlayer music_4;
    public static MediaPlayer music_accepts;
    public static MediaPlayer end_order;
    Locale locale;
    Configuration config;
    Mapp mappage;

    /**
     * Set by the first back press on the map tab; while it is true, the next back press there
     * closes the task's activities.
     */
    boolean doubleBackToExitPressedOnce = false;

    BottomNavigationView navigation;

    /**
     * The five tab fragments are built once with the activity. Each is added to the container the
     * first time it is selected and afterwards only hidden or shown, so its views and state
     * survive tab switches.
     */
    final Fragment fragment_map = new Mapp();
    final Fragment fragment_sif = new Sifarishler();
    final Fragment fragment_pay = new Payment_method();
    final Fragment fragment_notification = new Notification();
    final Fragment fragment_myprofile = new MenimHesabim();
    final FragmentManager fm = getSupportFragmentManager();
    /**
     * The fragment currently shown; null until the first setFragment call, which is the case
     * setFragment checks to add without hiding.
     */
    Fragment active;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are made anew below, so none is restored from a saved state: restored
        // ones would show beside the new ones after a configuration change.
        super.onCreate(null);
        setContentView(R.layout.bottom_m);

        activity = this;
        context = this;
        uDetails = UDetails.getInstance(this);
        // The saved session lives in the "u_details" preferences file, the same file LogOut
        // clears.
        SharedPreferences prefs = context.getSharedPreferences("u_details", MODE_PRIVATE);


        String u_phone = prefs.getString("u_phone", null);

        // The session is restored only when a phone number is saved; otherwise UDetails and the
        // token keep whatever values they already hold.
        if(u_phone != null)
        {
            uDetails.setUId(prefs.getInt("u_id",0));
            uDetails.setUPhone(prefs.getString("u_phone",null));
            utils.device_access_token = prefs.getString("access_token",null);
        }


        navigation = findViewById(R.id.nav_view);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Nor is the checked tab restored: it stays on the map, which is the fragment shown.
        navigation.setSaveEnabled(false);


        // Showing the map first also sets active, which onBackPressed compares against.
        setFragment(fragment_map,0);

        try
        {
            menu = navigation.getMenu();
            // Each tab title is wrapped in an 11 dp size span (the true flag means dip) at normal
            // weight. A failure only prints the stack trace and leaves the default titles.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                SpannableString s = new SpannableString(menuItem.getTitle());
                s.setSpan(new AbsoluteSizeSpan(11, true), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                s.setSpan(new StyleSpan(Typeface.NORMAL),0,s.length(),Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                menuItem.setTitle(s);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }


        try {
            // Failures are swallowed so that startup continues without the "client" topic
            // subscription.
            FirebaseMessaging.getInstance().subscribeToTopic("client");
            Log.d(TAG, "Subscribed to news topic");
        }
        catch (Exception ex)
        {

        }

        try
        {
            // Codes 1, 2 and 3 map to az, ru and en, with 1 as the default. For any other code
            // locale is still null on a new activity, Locale.setDefault throws, and the catch
            // leaves the system language in place.
            int language = prefs.getInt("language",1);
            switch (language)
            {
                case 1:
                    locale = new Locale("az");
                    break;
                case 2:
                    locale = new Locale("ru");
                    break;
                case 3:
                    locale = new Locale("en");
                    break;
                default:
                    break;
            }
            Locale.setDefault(locale);
            config = new Configuration();
            config.locale = locale;
            // Resources loaded after this call resolve strings in the chosen language.
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
        catch (Exception ex)
        {

        }



        // The location-settings dialog is requested first, then the update check, which may cover
        // the screen with the update flow.
        enableLoc();
        checkUpdate();
    }

    /**
     * Three cases. For example, the first call with the map has active null, so the map is only
     * added. Choosing orders next hides the map and adds the orders fragment. Returning to the map
     * finds it already added, so the orders fragment is hidden and the map shown. p must be the
     * bar position of that fragment's tab.
     */
    public void setFragment(Fragment fragment, int p) {

        if (fragment.isAdded()) {
            fm.beginTransaction().hide(active).show(fragment).commit();
        }
        else if (active != null)
            fm.beginTransaction().hide(active).add(R.id.main_container,fragment).commit();
        else
            fm.beginTransaction().add(R.id.main_container,fragment).commit();


        // Checking by index keeps the bar in step when the switch comes from code, such as
        // onBackPressed, rather than from a tap.
        navigation.getMenu().getItem(p).setChecked(true);
        // active is set only after the transaction so the next call hides the fragment that is on
        // screen now.
        active = fragment;

    }

    /**
     * Returning true tells the bar to mark the tapped item as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item){
            switch (item.getItemId()) {
                case R.id.navigation_map:
                    setFragment(fragment_map,0);
                    return true;
                case R.id.navigation_orders:
                    setFragment(fragment_sif,1);
                    return true;
                case R.id.navigation_payment:
                    setFragment(fragment_pay, 2);
                    return true;
                case R.id.navigation_notifications:
                    setFragment(fragment_notification,3);
                    return true;
                case R.id.navigation_my_profile:
                    setFragment(fragment_myprofile,4);
                    return true;
            }

            // Reached only for an item id that none of the cases match. It resets every icon to
            // its default drawable, and the false result leaves the selection unchanged.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                switch (menuItem.getItemId()) {
                    case R.id.navigation_map:
                        menuItem.setIcon(R.drawable.twotone_place_black_24);
                        break;
                    case R.id.navigation_orders:
                        menuItem.setIcon(R.drawable.twotone_view_day_white_24);
                        break;
                    case R.id.navigation_payment:
                        menuItem.setIcon(R.drawable.twotone_wallet_white_24);
                        break;
                    case R.id.navigation_notifications:
                        menuItem.setIcon(R.drawable.twotone_notifications_24);
                        break;
                    case R.id.navigation_my_profile:
                        menuItem.setIcon(R.drawable.twotone_person_white_24);
                        break;
                }
            }

            return false;
        }
    };


    /**
     * Compares class names against the top activity of each running task and reports true on the
     * first match. On newer Android versions getRunningTasks lists only this app's own tasks.
     */
    public static boolean isActivityRunning(Context mContext, Class<?> activityClass) {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
                if (task.topActivity.getClassName().equals(activityClass.getName()))
                    return true;
            }
        }
        return false;
    }

    public static void restartapp()
    {
        // Builds this package's launcher intent. NEW_TASK lets it start from any context, and
        // CLEAR_TOP removes activities above an existing instance of the launcher activity.
        Intent i = activity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( activity.getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Needs activity to have been set by onCreate.
        activity.startActivity(i);
    }


    public static void LogOut()
    {
        // Logging out clears the same keys onCreate reads and resets the language to 1, so the
        // next start behaves as a first launch. Before any BottomM exists (a 401 at start, while
        // T_Login restores the session) context is the one T_Login sets and nothing is finished.
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("u_details", MODE_PRIVATE).edit();
        prefsEditor.putInt("u_id",0);
        prefsEditor.putString("u_phone",null);
        prefsEditor.putString("access_token", null);
        prefsEditor.putInt("language", 1);
        prefsEditor.apply();
        if (activity != null) activity.finish();
    }

    @Override
    public void onResume() {
        super.onResume();



    }

    @Override
    public void onDestroy() {
        // The location client that enableLoc connected holds this activity.
        if (googleApiClient != null) googleApiClient.disconnect();
        super.onDestroy();


    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d("o-app started", "Proqram ön fona kecdi");
    }

    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void onBackPressed() {

        // When no order id is set, the map screen switches back from the price card to the address
        // search panel before any navigation happens.
        if(utils.Order_id.equals(""))
        {
            Mapp.lin_order_details.setVisibility(View.GONE);
            Mapp.lin_map_search_address.setVisibility(View.VISIBLE);
        }

        // On the map tab, the first press only shows a toast and arms the flag, and the second
        // press closes the task's activities. On any other tab, back switches to the map instead
        // of leaving.
        if(active == fragment_map) {
            if (doubleBackToExitPressedOnce) {
                finishAffinity();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Çıxmaq üçün bir daha basın.", Toast.LENGTH_SHORT).show();
        }
        else
        {
            setFragment(fragment_map,0);
        }


    }


//------------------------------------------------------------------------------------------------------------------------------------

    private static final int MY_REQUEST_CODE = 17326;


    /**
     * Asks Google Play for update information. Only when an update is available and the immediate
     * type is allowed does it start the full-screen flow, whose result comes back to this activity
     * with request code 100. A failed query has no listener, so nothing happens.
     */
    private void checkUpdate()
    {
        AppUpdateManager mAppUpdateManager = AppUpdateManagerFactory.create(context);

        mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(IMMEDIATE)) {
                try {
                    mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, IMMEDIATE, this, 100);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });
    }


//------------------------------------------------------------------------------------------------------------------------------------

    private GoogleApiClient googleApiClient = null;
    /**
     * Connects a GoogleApiClient with the location API, then asks whether the device settings
     * satisfy a high-accuracy request. Success and SETTINGS_CHANGE_UNAVAILABLE need no action.
     * RESOLUTION_REQUIRED shows the system dialog, and its answer arrives with REQUEST_LOCATION.
     * Any exception is swallowed, so the screen still opens without the check.
     */
    public void enableLoc() {
        try
        {
            // BottomM.context is this activity once onCreate has run, and the resolution call
            // below casts it to Activity.
            googleApiClient = new GoogleApiClient.Builder(BottomM.context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {

                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            // Reconnects after a suspension so the settings check can still be
                            // delivered.
                            googleApiClient.connect();
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {

                        }
                    }).build();
            googleApiClient.connect();

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // The interval is 30 s and the fastest is 5 s, both in milliseconds.
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            // Shows the dialog without an option to stop asking.
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                            try {
                                // Show the dialog by calling startResolutionForResult().
                                status.startResolutionForResult((Activity) BottomM.context, REQUEST_LOCATION);
                            } catch (IntentSender.SendIntentException e) {
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            break;
                    }
                }
            });
        }
        catch (Exception ex)
        {

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_INTERNET:
                // An empty result array, as when the request is cancelled, counts as a denial and
                // finishes the activity.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    enableLoc();
                }
                else
                    finish();
                break;
            default:
                break;
        }
    }
}
