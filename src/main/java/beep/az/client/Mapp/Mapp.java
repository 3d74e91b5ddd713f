/*
 * Drives the customer's map screen for ordering a ride: it tracks the device location, builds a
 * route from the current position to a chosen place, asks the server for tariff prices, submits
 * the order and then follows the order's status on the map and in a sliding panel. A route is
 * chosen through ev_ish or the Search_address screen, priced by LoadGetPrice and shown by
 * priceDialog. START_ZAKAZ sends the route, and RealTimeOrder reloads the live order through
 * LoadRealTimeOrderStatus, which redraws the panel for each status. Socket "fcm" events call the
 * same entry points, so server pushes and the initial load share one rendering path. Most state is
 * static (the map, the views, the coordinates and the order fields in utils), so the static
 * helpers work only after onCreateView has bound the views and onMapReady has set the map.
 */
package beep.az.client.Mapp;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.icu.text.SimpleDateFormat;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import beep.az.client.Details.UDetails;
import beep.az.client.Messages.Message_driver;
import beep.az.client.PaymentMethod.InnerBrowser;
import beep.az.client.PaymentMethod.PaymentFailed;
import beep.az.client.R;
import beep.az.client.Socket.SocketManager;
import beep.az.client.User_DB.HttpHandler;
import beep.az.client.VersionChecker;
import beep.az.client.utils;

import com.bumptech.glide.Glide;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.SquareCap;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.emitter.Emitter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the map view and the whole order flow. It is its own OnMapReadyCallback, so
 * onMapReady receives the map requested in onCreateView.
 */
public class Mapp extends Fragment implements OnMapReadyCallback {
    //////////////CONTEXT////////////////
    public static Context context;
    /**
     * Request code used when onMapReady asks for location permissions. isPermissionGranted asks
     * for CALL_PHONE with the same value 1, so onRequestPermissionsResult handles both in one
     * case.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    private SocketManager socketManager;
    /**
     * Request code handed to startActivityForResult for Search_address. onActivityResult does not
     * check it and acts on any RESULT_OK.
     */
    private int resulting = 0;
    /**
     * Set to 1 or 0 by the location listener when a provider is enabled or disabled.
     */
    int GPS_ON_OFF = 0;
    ////////////// GOOGLE API CLIENT/////////////////////
    public GoogleApiClient mGoogleApiClient;
    ////////////// LOCATION MANAGER /////////////////////
    private LocationManager locManager;
    /**
     * Registered for GPS and network updates in getCurrentLocation and removed in onDestroy.
     */
    private LocationListener locListener;
    public Criteria criteria;
    public String bestProvider;
    ////////////// GOOGLE MAP/////////////////////
    public static GoogleMap map;
    List<Address> addresses;
    Geocoder geocoder;

    ////////////// FRAGMENT MAP /////////////////////
    SupportMapFragment mapFragment;
    ////////////// MARKER/////////////////////
    public static Marker mCurrTaxiLocationMarker;
    Marker marker_me;
    ////////////// FRAME LAYOUT/////////////////////
    FrameLayout txt_search, frame_txt_home, frame_txt_work, frame_zeng, frame_mesaj, frame_driver;
    ////////////// SLIDING UP PANEL/////////////////////
    public static SlidingUpPanelLayout slidingUpPanelLayout;
    ////////////// LINEAR LAYOUT/////////////////////
    public static LinearLayout lin_map_search_address, lin_order_detail_header, lin_imtina, lin_cashback, lin_order_details, lin_driver_details, lin_surucu_axtaririq, lin_prize, includeContainer, includeContainer_lin_order, lin_way_1_zakaz, lin_way_2_zakaz, lin_way_3_zakaz;
    //////////////ANIMATION/////////////////////
    Animation animation_marker_minute, animation_marker_time;
    Animation slide_out_button, slide_up_cardviev;
    Animation timeanim, timeanim2;
    ////////////////IMAGE////////////
    public static ImageView img_menu, img_balance_iconn, img_close_zakaz, img_sif_legvet, img_searching_driver;
    public static CircleImageView img_driver;
    public static SpinKitView spin_kit;
    //////////////PROGRESSDIALOG/////////////////////
    public static ProgressDialog progressDialog;
    //////////////DIALOG/////////////////////
    CancelOrderDialog cancelOrderDialog;
    PaymentFailed paymentFailed;
    CheckLocation checkLocation;
    SOS_Dialog sos_dialog;
    HomeWork_Dialog homeWork_dialog;
    //////////////CARDVIEW/////////////////////

    public CardView card_order_detail;
    /////////////JSON_OBJECT AND PARSER//////////////////////
    static HttpHandler httpHandler;
    /**
     * Scratch object: priceDialog overwrites it with each route entry while filling the route
     * card.
     */
    static JSONObject jobj;
    //////////////MEDIA PLAYER/////////////////////
    public static MediaPlayer end_order, message, music_4, music_accepts;

    //////////////TEXT VIEW/////////////////////
    static TextView txt_cashback, txt_price_miniven, txt_price_econom, txt_price_biznes;

    static TextView txt_waypoint_3_zakaz, txt_waypoint_2_zakaz, txt_waypoint_1_zakaz, txt_origin_zakaz, txt_destination_zakaz;
    static TextView txt_order_header, txt_tar_name_1, txt_tar_name_2, txt_tar_name_3, txt_tar_name_4, txt_tar_name_5, txt_tar_name_6, txt_tar_price_2, txt_tar_price_3, txt_tar_price_4, txt_tar_price_5, txt_tar_price_6, txt_supertariff_message, txt_prize_message, txt_prize, txt_workname, txt_start_zakaz, txt_gozleme_message, txt_surucu_axtaririq_message, txt_imtina_et, txt_ish, txt_ev, txt_payment_method, txt_driver_name, txt_order_price, txt_price_in_order, txt_time, txt_last_address, txt_homename, txt_message_1_icon;

    /**
     * Device latitude (x) and longitude (y). A value of 0.0 means there is no fix yet, and the
     * click handlers test myLocation_x against it before letting the user build a route.
     */
    public static double myLocation_x = 0.0, myLocation_y = 0.0;
    //////////////COUNTTIME/////////////////////
    public static CountDownTimer countDownTimer, countDownTimerDelivery;
    //////////////ENDDESTINATIONS/////////////////////
    public static List<LasDestionationsRowItem> destination_rowItems;
    //////////////TARIFF/////////////////////
    public static String  SECILMISH_TARIF = "2", SECILMISH_TARIF_NAME = "";
    static ArrayList<TariffRowItem> tariffRowItems;
    ListView lst_destiantion_address;
    static ArrayList<LatLng> markerPoints;
    //////////////DESTINATION PRICE/////////////////////
    public static String DESTINATION_KM = "0", color;

    /**
     * Shared with the animator in POLYLINE: the polyline is added with every point, and the
     * animator then trims it to a growing prefix of polylinePoints.
     */
    private static Polyline polyline;
    private static List<LatLng> polylinePoints;
    /**
     * Arrival-time refresh loop built in LoadRealTimeOrderStatus for status 2. These are kept as
     * fields so that a later reload or onDestroy can remove the pending callback.
     */
    private Runnable runnable;
    private Handler handler;
    /**
     * Payment method sent with the order. START_ZAKAZ copies uDetails.getPayType() into it for the
     * values 0, 1 and 2 and keeps the previous value for any other.
     */
    int SECILMISH_TARIF_PAYMENT_METHOD = 1;
    public static UDetails uDetails;
    private boolean isMapLoaded = false;
    /**
     * Holds the response of LoadGetPrice. doInBackground returns it, and onPostExecute parses this
     * field rather than its own parameter, which carries the same string.
     */
    String resultedData = null;
    static int getPrice = 1;
    private FragmentActivity myContext;
    public static NewOrderItemAddresses newOrderItemAddresses;
    /**
     * Name of the current location, used as the route origin. An empty string means it is not
     * resolved yet, and ev_ish, the search click and the location listener then start
     * LoadCordinateAddressName.
     */
    public static String MY_CURRENT_LOCATION_ADDRESS_NAME = "", MY_CURRENT_LOCATION_CITY_NAME = "";

    /**
     * Inflates the map layout, binds the static views, wires every click handler and subscribes to
     * socket events. The map itself arrives later through getMapAsync, and onViewCreated then
     * starts location updates and loads any live order.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map, container, false);
        context = getActivity();
        httpHandler = new HttpHandler();
        jobj = new JSONObject();
        // The map fragment is a child of this fragment, so it is found through the child fragment
        // manager. onMapReady runs once the map is ready.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        cancelOrderDialog = new CancelOrderDialog();
        checkLocation = new CheckLocation();
        paymentFailed = new PaymentFailed();
        sos_dialog = new SOS_Dialog();
        homeWork_dialog = new HomeWork_Dialog();
        uDetails = UDetails.getInstance(context);
        // Singleton address store shared by ev_ish, getDirectionsUrl and the status reload. Each
        // of them clears it before adding its own route.
        newOrderItemAddresses = NewOrderItemAddresses.getInstance();

        includeContainer = view.findViewById(R.id.lin_unvanlar);
        includeContainer_lin_order = view.findViewById(R.id.lin_order);

        card_order_detail = view.findViewById(R.id.card_order_detail);
        img_driver = view.findViewById(R.id.img_driver);
        img_searching_driver = view.findViewById(R.id.img_searching_driver);
        txt_message_1_icon = view.findViewById(R.id.txt_message_1_icon);
        spin_kit = view.findViewById(R.id.spin_kit);
        txt_cashback = view.findViewById(R.id.txt_cashback);
        txt_cashback.setText(uDetails.getUBalance() + " ₼");
        txt_order_header = includeContainer_lin_order.findViewById(R.id.txt_order_header);
        txt_gozleme_message = includeContainer_lin_order.findViewById(R.id.txt_gozleme_message);
        txt_driver_name = includeContainer_lin_order.findViewById(R.id.txt_driver_name);
        frame_zeng = includeContainer_lin_order.findViewById(R.id.frame_zeng);
        frame_mesaj = includeContainer_lin_order.findViewById(R.id.frame_mesaj);
        frame_driver = includeContainer_lin_order.findViewById(R.id.frame_driver);
        lin_order_detail_header = includeContainer_lin_order.findViewById(R.id.lin_order_detail_header);
        txt_order_price = view.findViewById(R.id.txt_order_price);
        txt_price_in_order = view.findViewById(R.id.txt_price_in_order);
        txt_time = view.findViewById(R.id.txt_time);
        frame_txt_home = view.findViewById(R.id.frame_txt_home);
        frame_txt_work = view.findViewById(R.id.frame_txt_work);
        // One spinner shared by LoadGetPrice and LoadCordinateAddressName. Each shows it in
        // onPreExecute and dismisses it in onPostExecute.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(context.getResources().getString(R.string.gozleyin));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        lin_map_search_address = view.findViewById(R.id.lin_map_search_address);
        lin_cashback = view.findViewById(R.id.lin_cashback);
        lin_order_details = view.findViewById(R.id.lin_order_details);
        lin_driver_details = view.findViewById(R.id.lin_driver_details);
        lin_way_1_zakaz = includeContainer.findViewById(R.id.lin_way_1_zakaz);
        lin_way_2_zakaz = includeContainer.findViewById(R.id.lin_way_2_zakaz);
        lin_way_3_zakaz = includeContainer.findViewById(R.id.lin_way_3_zakaz);
        txt_origin_zakaz = includeContainer.findViewById(R.id.txt_origin_zakaz);
        txt_waypoint_1_zakaz = includeContainer.findViewById(R.id.txt_waypoint_1_zakaz);
        txt_waypoint_2_zakaz = includeContainer.findViewById(R.id.txt_waypoint_2_zakaz);
        txt_waypoint_3_zakaz = includeContainer.findViewById(R.id.txt_waypoint_3_zakaz);
        txt_destination_zakaz = includeContainer.findViewById(R.id.txt_destination_zakaz);
        txt_start_zakaz = includeContainer_lin_order.findViewById(R.id.txt_start_zakaz);
        txt_search = view.findViewById(R.id.frame_txt_haraya);
        lst_destiantion_address = view.findViewById(R.id.lst_destiantion_address);

        txt_imtina_et = view.findViewById(R.id.txt_imtina_et);
        txt_imtina_et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /////////////REFRESH ALL PROCCES/////////////
                if (utils.Order_id != "") {
                    // With an order id present, the cancel goes through cancelOrderDialog.
                    // Otherwise only the client-side order state and panels are reset.
                    cancelOrderDialog.showDialog(context);
                } else
                {
                    REFRESHH_ALL_PROCESS();
                }
            }
        });

        lin_surucu_axtaririq = view.findViewById(R.id.lin_surucu_axtaririq);
        txt_surucu_axtaririq_message = view.findViewById(R.id.txt_surucu_axtaririq_message);

        img_balance_iconn = view.findViewById(R.id.img_balance_iconn);
        txt_prize = view.findViewById(R.id.txt_prize);
        txt_prize_message = view.findViewById(R.id.txt_prize_message);
        lin_prize = view.findViewById(R.id.lin_prize);

        txt_prize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favorite users get their own title and message. Otherwise a non-zero discount
                // gets the discount dialog, and with neither the tap does nothing.
                if (uDetails.getUFavorite() != 0) {
                    sos_dialog.showDialog(context, uDetails.uFavoriteTitle, uDetails.uFavoriteMessage);
                } else if (uDetails.getUFavorite() == 0 && !uDetails.getUDiscount().equals("0")) {
                    sos_dialog.showDialog(context, "BEEP-dən Sizə Hər Gedişdə " + uDetails.getUDiscount() + " % Endirim.", "Gediş xərclərinizi azaltmaq üçün, BEEP -in sizə təqdim etdiyi endirimlərdən yararlanın və pulunuza qənat edin.");
                }
            }
        });

        slidingUpPanelLayout = view.findViewById(R.id.sliding_layout);
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (!newState.name().equalsIgnoreCase("Collapsed")) {
                    if (newState.name().equalsIgnoreCase("Expanded")) {
                    }
                }
            }
        });

        // The panel starts expanded and is disabled a few steps below, so the user cannot drag it
        // until LoadRealTimeOrderStatus enables it for a live order.
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        try {
            // If onMapReady has not run yet, the static map is null on first creation and
            // setCameraPosition does nothing. onMapReady moves the camera again once the map
            // exists.
            setCameraPosition(new LatLng(40.3942544, 49.5747749), 15, 0.0f);

        } catch (Exception e) {

        }

        ///////////////HOME_AND_WORK////////////////////
        frame_txt_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are three outcomes. No location fix shows checkLocation. A home latitude
                // of 0 means no home is saved and opens homeWork_dialog with type 0. Otherwise a
                // route to home is priced. The work button below does the same with type 1.
                if (myLocation_x == 0.0) {
                    checkLocation.showDialog(context);
                } else if (uDetails.getEvAddressLatitude() == 0) {
                    homeWork_dialog.showDialog((Activity) context, 0);
                } else
                    ev_ish(uDetails.getEvAddressName(), uDetails.getEvAddressLatitude(), uDetails.getEvAddressLongitude());
            }
        });

        frame_txt_work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myLocation_x == 0.0) {
                    checkLocation.showDialog(context);
                } else if (uDetails.getIshAddressLatitude() == 0) {
                    homeWork_dialog.showDialog((Activity) context, 1);
                } else
                    ev_ish(uDetails.getIshAddressName(), uDetails.getIshAddressLatitude(), uDetails.getIshAddressLongitude());
            }
        });

        ////////////SIFIRISH VER///////////////////////////
        txt_start_zakaz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // utils.all_way_points is the serialized route; while it is empty there is nothing
                // to order.
                if (utils.all_way_points.equals("")) {
                    return;
                }
                START_ZAKAZ();
            }
        });
        ////////////CALL DRIVEER////////////////////////////
        frame_zeng.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isPermissionGranted requests CALL_PHONE with code 1 when the permission is
                // missing and returns false. The first tap therefore only asks, and the call needs
                // a second tap.
                if (isPermissionGranted()) {

                    call_action(utils.Order_taxi_driver_phone);
                }
            }
        });
        ////////////MES D DRIVEER////////////////////////////
        frame_mesaj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the unread badge before opening the chat screen.
                NEW_MESSAGE(0);
                startActivity(new Intent(context, Message_driver.class));

            }
        });
        frame_driver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        txt_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myLocation_x == 0.0) {
                    checkLocation.showDialog(context);
                } else if (myLocation_x != 0.0) {
                    // The origin name is fetched in the background if it is still empty, so it may
                    // be filled in by the time the search screen returns.
                    if (MY_CURRENT_LOCATION_ADDRESS_NAME.equals("")) {
                        new LoadCordinateAddressName().execute("");
                    }
                    Intent intent = new Intent(getActivity(), Search_address.class);
                    intent.putExtra("ADDRESS_CHANGE_TYPE", 0);
                    // ADDRESS_CHANGE_TYPE 0 is passed to Search_address. When that screen finishes
                    // with RESULT_OK, onActivityResult requests prices for utils.all_way_points.
                    startActivityForResult(intent, resulting);
                } else {
                    checkLocation.showDialog(context);
                }
            }
        });

        utils.Order_taxi_code = "";
        // A stored failed payment id makes the failed-payment dialog appear, with the amount and
        // user id, each time the view is created.
        if (uDetails.getFailedPaymentId() != 0) {
            if (uDetails.getFailedPaymentId() != 0) {
                paymentFailed.showDialog(Mapp.context, uDetails.getFailedPaymentAmount() + " ₼", String.valueOf(uDetails.getUId()));
            }
        }
        slidingUpPanelLayout.setEnabled(false);
        /////////////ANIMATION/////////////////////
        timeanim = AnimationUtils.loadAnimation(context, R.anim.slide_down);
        timeanim2 = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        try {
            // Loaded once per view: music_accepts plays on order status events, end_order on type
            // 4, and message on a new chat message.
            music_accepts = MediaPlayer.create(context, R.raw.accepts);
            end_order = MediaPlayer.create(context, R.raw.end_order);
            message = MediaPlayer.create(context, R.raw.message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        slide_out_button = AnimationUtils.loadAnimation(context, R.anim.slide_out_button);
        slide_up_cardviev = AnimationUtils.loadAnimation(context, R.anim.slide_up_cardviev);


        // FAVORITE picks the prize row or the cashback row, and LOAD_END_DESTINATIONS fills the
        // recent-places list from the user details already loaded.
        FAVORITE();
        LOAD_END_DESTINATIONS();

        lst_destiantion_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,
                                    int position, long id) {
                // The adapter shows the first three items of the shuffled destination_rowItems, so
                // a position here indexes the same object in the full list.
                if (myLocation_x == 0.0) {
                    checkLocation.showDialog(context);
                } else
                    ev_ish(destination_rowItems.get(position).getname(), destination_rowItems.get(position).get_lat(), destination_rowItems.get(position).get_lon());

            }


        });

        ///////////////CREATE_SOCKET////////////////////////////////

        socketManager = SocketManager.getInstance(context);

        // The listener uses the shared SocketManager instance. Each event carries a JSON string
        // with the payload at message.data and its kind in data.type.
        socketManager.subscribeToEvent("fcm", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Views may only be changed on the main thread, so each event is handled through a
                // Handler on the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String socketmessage = args[0].toString();
                            JSONObject jsonObject_sockmessage = new JSONObject(socketmessage);
                            // getJSONObject throws when message or data is missing. The
                            // JSONException catch below then only logs the event.
                            jsonObject_sockmessage = jsonObject_sockmessage.getJSONObject("message");
                            JSONObject data = jsonObject_sockmessage.getJSONObject("data");

                            Log.e("o-SOCK", socketmessage);
                            //////////////////////PARSER JSON OBJECT////////////////////////////////

                            if (data != null) {
                                Log.e("o-SOCKET TYPE", data.optString("type"));
                                // Order status events: each one reloads the order from the server
                                // and plays the status sound when that player was created.
                                if (data.optString("type").equals("0") ||
                                        data.optString("type").equals("1") ||
                                        data.optString("type").equals("2") ||
                                        data.optString("type").equals("3") ||
                                        data.optString("type").equals("5") ||
                                        data.optString("type").equals("8") ||
                                        data.optString("type").equals("600")) {

                                    RealTimeOrder(Integer.parseInt(data.optString("type")));
                                    if (music_accepts != null) {
                                        music_accepts.start();
                                    }
                                }
                                // RealTimeOrder only starts the asynchronous reload, so
                                // REFRESHH_ALL_PROCESS runs first and clears the screen. When the
                                // reload returns, it redraws the order only if the server still
                                // reports one.
                                if (data.optString("type").equals("35") || data.optString("type").equals("45")) {

                                    RealTimeOrder(Integer.parseInt(data.optString("type")));
                                    REFRESHH_ALL_PROCESS();

                                }
                                // Type 4 goes through RealTimeOrder's end-of-order branch: the end
                                // sound, the driver rating dialog and a reset.
                                if (data.optString("type").equals("4")) {
                                    RealTimeOrder(Integer.parseInt(data.optString("type")));
                                }
                                if (data.optString("type").equals("1000")) {
                                    RealTimeOrder(Integer.parseInt(data.optString("type")));
                                }
                                // type '500': new chat message from the driver
                                if (data.optString("type").equals("500")) {
                                    NEW_MESSAGE(1);

                                }
                                // type '3333': payment status
                                if (data.optString("type").equals("3333")) {
                                    // Reloads the user details and closes the payment browser
                                    // screen.
                                    uDetails.LoadData();
                                    InnerBrowser.CLOSE_PAY_ACTIVITY();
                                }
                                // type '999': driver coordinates
                                if (data.optString("type").equals("999")) {
                                    if (data.has("taxi_coords")) {
                                        // Positions are drawn only while the order status is 2 or
                                        // 3. The type value, 999.0, is passed as the speed, so
                                        // GET_DRIVER_CORDINATE never takes its speed branch (10 <
                                        // speed < 100) here and draws a pin only within 3 km.
                                        if (utils.Order_status == 2 || utils.Order_status == 3) {
                                            JSONObject taxi_coord = data.getJSONObject("taxi_coords");
                                            GET_DRIVER_CORDINATE(taxi_coord.optDouble("lat"), taxi_coord.optDouble("long"), data.optDouble("type"));

                                        }
                                    }
                                }
                            } else {
                                Log.e("o-SOCK", socketmessage);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        /////////////CHECKS VERSION UP DATTE/////////////////////
        VersionChecker.checkForUpdates(context);
        return view;
    }


    /////////////FAVORITE/////////////////////
    public void FAVORITE() {
        try {
            // Cashback is hidden first so that only the final else branch shows it. An exception
            // while reading the details hides the prize row instead, which can leave both rows
            // hidden.
            lin_cashback.setVisibility(View.GONE);
            // A favorite user gets the prize row and the favorite dialog on every view creation. A
            // non-zero discount shows the prize row, and otherwise the cashback row is shown.
            if (uDetails.getUFavorite() != 0) {
                lin_prize.setVisibility(View.VISIBLE);
                txt_prize.setText(uDetails.uFavoriteTitle);
                txt_prize_message.setText(uDetails.uFavoriteMessage);
                sos_dialog.showDialog(context, uDetails.uFavoriteTitle, uDetails.uFavoriteMessage);
            }
            else if (uDetails.getUFavorite() == 0 && !uDetails.getUDiscount().equals("0")) {
                lin_prize.setVisibility(View.VISIBLE);
                txt_prize.setText("Sizə özəl " + uDetails.getUDiscount() + " % Endirim");
                txt_prize_message.setText("İndi sifariş edin və endirimli paketdən yararlanın.");
            }
            else {
                lin_cashback.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            lin_prize.setVisibility(View.GONE);
        }

    }

    /////////////NEW_MESSAGE/////////////////////
    public void NEW_MESSAGE(int number) {
        if (number == 0) {
            txt_message_1_icon.setVisibility(View.GONE);
        } else {
            txt_message_1_icon.setVisibility(View.VISIBLE);
            message.start();
        }

    }

    /**
     * Sends the priced route as a new order. It reads the phone number, payment method,
     * utils.Order_price, DESTINATION_KM, current coordinates and utils.all_way_points, and passes
     * them to YeniSifarishBackTask in this order after the "newOrder" action.
     */
    public void START_ZAKAZ() {
        try {
            SharedPreferences spref = context.getSharedPreferences("u_details", Context.MODE_PRIVATE);
            Log.d("o-START_ZAKAZ", "Gonderme emeliyyati bashladi");
            String device_token = null, app_version, u_payment_method, order_value, order_price, u_latitude, u_longitude, u_adress;
            // The stored phone number is sent in the device_token slot. With no stored phone it
            // stays null.
            device_token = spref.getString("u_phone", null);
            app_version = "10";
            /////////////////PAYMENT METHOD/////////////////////////////
            switch (uDetails.getPayType()) {
                case 1:
                    SECILMISH_TARIF_PAYMENT_METHOD = uDetails.getPayType();
                    break;
                case 2:
                    SECILMISH_TARIF_PAYMENT_METHOD = uDetails.getPayType();
                    break;
                case 0:
                    SECILMISH_TARIF_PAYMENT_METHOD = uDetails.getPayType();
            }
            u_payment_method = String.valueOf(SECILMISH_TARIF_PAYMENT_METHOD);
            order_value = DESTINATION_KM;
            order_price = utils.Order_price;
            u_latitude = String.valueOf(myLocation_x);
            u_longitude = String.valueOf(myLocation_y);
            u_adress = utils.all_way_points;

            // On status "true" the id becomes "0" until the reload fills in the real one, and
            // RealTimeOrder(0) loads the new order. Any other status resets the order screen.
            new YeniSifarishBackTask(context) {
                @Override
                protected void onPostExecute(String resultedData) {
                    try {
                        JSONObject jsonObject_result = new JSONObject(resultedData);
                        if (jsonObject_result.optString("status").equals("true")) {
                            utils.Order_id = "0";
                            txt_start_zakaz.setVisibility(View.GONE);
                            RealTimeOrder(0);
                        } else {
                            ////////////REFRESH ALL PROCCES/////////////
                            REFRESHH_ALL_PROCESS();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("o-START-ZAKAZ", resultedData);
                }
            }.execute("newOrder", device_token, app_version, u_payment_method, order_value, order_price, u_latitude, u_longitude, u_adress, "");
            // The button is hidden as soon as the request starts, before any response arrives, so
            // it cannot be tapped again for the same route while the request is pending.
            txt_start_zakaz.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Tints each compound drawable of the text view with the colour using SRC_IN, which keeps the
     * drawable's shape and replaces its colours. Empty drawable slots are skipped.
     */
    private void setTextViewDrawableColor(TextView textView, int color) {
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    /**
     * Runs after onCreateView has bound the views. It starts location updates and loads any live
     * order, so reopening the screen brings back the current order's panel.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getCurrentLocation();
        RealTimeOrder(0);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Stops location updates and the arrival-time loop. handler stays null when no status-2 order
     * was seen, hence the check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (locManager != null) {
                locManager.removeUpdates(locListener);
            }
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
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
    public void onStop() {
        super.onStop();

    }

    /**
     * Returns true only when CALL_PHONE is already granted. Otherwise it starts the permission
     * request with code 1 and returns false without waiting for the answer.
     */
    public boolean isPermissionGranted() {
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.v("TAG", "Permission is granted");

            return true;
        }

        Log.v("TAG", "Permission is revoked");
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
        return false;
    }

    /**
     * Opens the dialer with the number as a tel: URI. Without CALL_PHONE it requests the
     * permission with code 100, and onRequestPermissionsResult calls back here with the driver's
     * phone once it is granted.
     */
    public void call_action(String phoneNumber) {

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        } else {
            String[] permissions = {android.Manifest.permission.CALL_PHONE};
            ActivityCompat.requestPermissions(getActivity(), permissions, 100);
        }
    }

    /**
     * Code 1 covers both the location request from onMapReady and the CALL_PHONE request from
     * isPermissionGranted, and only shows a toast whatever the outcome. Code 100 retries the call
     * when the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1:
                Toast.makeText(getActivity(), "Permission ok", Toast.LENGTH_SHORT).show();
                break;
            case 100: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    call_action(utils.Order_taxi_driver_phone);
                } else {
                    Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Entry point for both socket events and local steps. Type 4 ends the order first with the end
     * sound, a rating dialog for utils.Order_id and a reset; the id is read before the reset
     * clears it. Every type then reloads the order through LoadRealTimeOrderStatus, which redraws
     * the panel from the server's state.
     */
    public void RealTimeOrder(int TYPE) {

        try {
            if (TYPE == 4) {
                if (end_order != null) {
                    end_order.start();
                }
                //////////////DRIVER STAR////////////////////////////////
                new OrderEndDriverStar().showDialog(getActivity(), String.valueOf(utils.Order_id));
                REFRESHH_ALL_PROCESS();
            }

            //////////////GET RealTimeOrder////////////////////////////////
            new LoadRealTimeOrderStatus().execute("");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    ///////////////GET DRIVER CORDINATE/////////////
    static public void GET_DRIVER_CORDINATE(double cord_x, double cord_y, double speed) {
        // Draws the driver's pin from a coordinate pair, choosing the label from distance and
        // speed. cord_x is latitude and cord_y is longitude. The user position comes from
        // myLocation_x and myLocation_y, which are 0.0 before the first fix, in which case the
        // distance is measured to 0,0.
        try {
            Location location_driver = new Location("");
            location_driver.setLatitude(cord_x);
            location_driver.setLongitude(cord_y);

            Location myLocation = new Location("");
            myLocation.setLatitude(myLocation_x);
            myLocation.setLongitude(myLocation_y);

            // distanceTo gives metres; the factor 1.28 scales it, and dividing by 1000 turns it
            // into km. Example: 1000 m gives 1.28 km, and 2000 m gives 2.56 km.
            double distance = location_driver.distanceTo(myLocation) * 1.28f / 1000;
            Log.d("o-driver-distance", String.valueOf(distance));
            // Within 1.5 km and at a speed between 10 and 100, the pin shows the speed. Otherwise,
            // within 3 km it shows a fixed label, and beyond 3 km nothing changes.
            // LoadRealTimeOrderStatus passes 15, so at 1.28 km the speed label is used and at 2.56
            // km the fixed one. AddMarker type 2 clears the map first.
            if (distance <= 1.5 && speed > 10 && speed < 100) {
                AddMarker("Hərəkət surəti: " + String.valueOf(speed), cord_x, cord_y, 2);

            } else if (distance <= 3) {
                AddMarker("Sürücü yoldadır", cord_x, cord_y, 2);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies tip values into utils.TIP_0 to TIP_4. An empty object returns early and leaves the
     * previous tips in place.
     */
    public void ORDER_TIP(JSONObject tip_array) {
        try {
            if (tip_array.length() == 0) {
                return;
            }
            // The loop counts entries but reads the keys "0" to "4" by index, so the keys must be
            // consecutive from "0". Example: keys "0", "1" and "5" give three passes, and TIP_2
            // then reads the missing key "2" and gets an empty string. Entries past the fifth are
            // ignored.
            for (int j = 0; j < tip_array.length(); j++) {
                switch (j) {
                    case 0:
                        utils.TIP_0 = tip_array.optString("0");
                        break;
                    case 1:
                        utils.TIP_1 = tip_array.optString("1");
                        break;
                    case 2:
                        utils.TIP_2 = tip_array.optString("2");
                        break;
                    case 3:
                        utils.TIP_3 = tip_array.optString("3");
                        break;
                    case 4:
                        utils.TIP_4 = tip_array.optString("4");
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Updates the arrival message. It acts only for diff 1 and while utils.Order_status is 2, so
     * the status-2 loop stops changing the text once the status moves on.
     */
    public void getDriverDeliverytime(int diff) {
        try {
            if (diff == 1) {
                if (utils.Order_status == 2) {
                    txt_gozleme_message.setVisibility(View.VISIBLE);
                    txt_order_header.setGravity(Gravity.LEFT);

                    // Minutes left are delivery_time minus the minutes since the order time.
                    // Example: delivery_time "12" with diffTime 5 gives 7 minutes; with diffTime
                    // 15 the result is -3 and the on-the-way text is shown. A delivery_time that
                    // is not a number throws, is logged and leaves the texts unchanged.
                    long index = (Long.parseLong(utils.Order_delivery_time) - diffTime());
                    if (index < 0) {

                        txt_order_header.setText("Sürücü yoldadır...");
                        txt_gozleme_message.setText("Səbriniz üçün təşəkkür edirik.");
                    } else {

                        txt_order_header.setText("Çatmağına " + index + " dəqiqə qaldı.");
                        txt_gozleme_message.setText("Xahiş edirik sürücünü gözləməyin, əlavə gözləmə ödənişlidir.");
                    }


                }

            }
        } catch (Exception e) {
            Log.e("o-Delivery-error", e.toString());
        }

    }

    // Minutes elapsed since the order time (HH:mm) until now
    static public long diffTime() {
        long difference = 0;
        try {

            // utils.Order_time must be HH:mm text. The current time is formatted to the same
            // pattern and parsed back so the two values are comparable.
            SimpleDateFormat simpleDateFormat_order_time = new SimpleDateFormat("HH:mm");
            String currentDateandTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());

            Date d1 = null;
            Date d2 = null;
            d1 = simpleDateFormat_order_time.parse(utils.Order_time);
            d2 = simpleDateFormat_order_time.parse(currentDateandTime);
            //in milliseconds
            difference = d2.getTime() - d1.getTime();

            // Both times parse onto the same day. If the order was placed before midnight, for
            // example at 23:50 with now at 00:10, the difference is negative (-1420 min), so a
            // day is added and the result is 20. It is always between 0 and 1439 minutes.
            if (difference < 0) {
                difference += 24 * 60 * 60 * 1000;
            }
            // The milliseconds are split into hours (mod 24) and minutes (mod 60) and then
            // recombined. Example: 5,400,000 ms is 1 hour and 30 minutes, which gives 90.
            long differenceMinutes = difference / (60 * 1000) % 60;
            long differenceHours = difference / (60 * 60 * 1000) % 24;
            difference = differenceHours*60+differenceMinutes;
            Log.d("o-Order-delivery-Time", String.valueOf(difference));
        } catch (Throwable e) {
            Log.d("o-Order-Time", e.getMessage());
            e.printStackTrace();
        }
        return difference;
    }

    ///////////////OVER CANCEL ORDER/////////////////////////////////
    static public void REFRESHH_ALL_PROCESS() {
        // Clears every order field in utils and returns the panels to the search state. It is
        // static and touches static views and the map, so onCreateView and onMapReady must have
        // run. utils.all_way_points, Order_delivery_time, Order_index and the TIP values are left
        // as they are.
        utils.Order_id = "";
        utils.Order_taxi = "";
        utils.Order_taxi_code = "";
        utils.Order_taxi_car_code = "";
        utils.Order_taxi_driver_phone = "";
        utils.Order_taxi_car_color = "";
        utils.Order_taxi_car_make_model = "";
        utils.Order_status = 0;
        utils.Order_tariff_name = "";
        utils.Order_payment_method = "";
        utils.Order_price = "0";
        utils.Order_distance = "";
        utils.Order_time = "";
        // Clearing the cached route lets a later status-8 reload request directions again.
        utils.POLYLINE_RESULT = null;
        slidingUpPanelLayout.setEnabled(false);
        lin_order_detail_header.setVisibility(View.GONE);
        lin_order_details.setVisibility(View.GONE);
        lin_driver_details.setVisibility(View.GONE);
        lin_map_search_address.setVisibility(View.VISIBLE);
        txt_imtina_et.setVisibility(View.VISIBLE);
        // Empties the shared address store before the map is cleared, so the next route starts
        // from nothing.
        clearAllLocations();
        map.clear();
    }

    ///////////////CANCELL_STATUS/////////////////////////////
    static public void surucu_axtaririq_dialog(int CANCELL_STATUS) {
        // Shows or hides the searching panel with its countdown: 0 hides it and stops the timer, 1
        // shows it and restarts the timer, and other values do nothing.
        Log.d("o-surucu axtaririq status", String.valueOf(CANCELL_STATUS));
        switch (CANCELL_STATUS) {

            case 0:
                try {
                    lin_surucu_axtaririq.setVisibility(View.GONE);
                    txt_surucu_axtaririq_message.setText(R.string.size_taxi_teyin_edirik);
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    //////////////surucu axtaririq/////////////////////////////
                    lin_surucu_axtaririq.setVisibility(View.VISIBLE);
                    txt_surucu_axtaririq_message.setText(R.string.yaxin_surucu_dialog_axtaririq);
                    lin_map_search_address.setVisibility(View.GONE);
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    // Any running timer is cancelled first, so only one countdown writes to
                    // txt_time.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    // Counts down uDetails.getUOrderTimeout() milliseconds, ticking every second.
                    // onFinish does nothing, so the last shown value stays on screen.
                    countDownTimer = new CountDownTimer(uDetails.getUOrderTimeout(), 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Shows the whole minutes and the seconds left over. Example: 125,000
                            // ms is 2 minutes and 125 − 120 = 5 seconds, shown as "2:05".
                            txt_time.setText(String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                        }

                        @Override
                        public void onFinish() {
                        }
                    }.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Fills the route card from utils.all_way_points and slides it up. The three waypoint rows are
     * hidden first, so rows left over from a longer route do not stay visible.
     */
    public void priceDialog() {
        ////////GONE WAYPOIN ON ZAKAZ/////////////
        lin_way_1_zakaz.setVisibility(View.GONE);
        lin_way_2_zakaz.setVisibility(View.GONE);
        lin_way_3_zakaz.setVisibility(View.GONE);
        try {
            JSONArray routes_zakaz = new JSONArray(utils.all_way_points);
            for (int j = 0; j < routes_zakaz.length(); j++) {
                jobj = routes_zakaz.getJSONObject(j);
                // Each route length from 2 to 5 maps the entries to the origin, up to three
                // waypoints and the destination. Example: 4 entries give the origin, waypoints 1
                // and 2, and the destination, with row 3 hidden. A length of 1 or above 5 leaves
                // the labels unchanged; a parse error is logged and the card is still shown.
                if (routes_zakaz.length() == 2) {
                    if (j == 0) {
                        txt_origin_zakaz.setText(jobj.optString("name"));
                    } else if (j == 1) {
                        txt_destination_zakaz.setText(jobj.optString("name"));
                    }
                }
                if (routes_zakaz.length() == 3) {
                    if (j == 0) {
                        txt_origin_zakaz.setText(jobj.optString("name"));
                    } else if (j == 1) {
                        txt_waypoint_1_zakaz.setText(jobj.optString("name"));
                        lin_way_1_zakaz.setVisibility(View.VISIBLE);
                    } else if (j == 2) {
                        txt_destination_zakaz.setText(jobj.optString("name"));
                    }
                }
                if (routes_zakaz.length() == 4) {
                    if (j == 0) {
                        txt_origin_zakaz.setText(jobj.optString("name"));
                    } else if (j == 1) {
                        txt_waypoint_1_zakaz.setText(jobj.optString("name"));
                        lin_way_1_zakaz.setVisibility(View.VISIBLE);
                    } else if (j == 2) {
                        txt_waypoint_2_zakaz.setText(jobj.optString("name"));
                        lin_way_2_zakaz.setVisibility(View.VISIBLE);
                    } else if (j == 3) {
                        txt_destination_zakaz.setText(jobj.optString("name"));
                    }
                }
                if (routes_zakaz.length() == 5) {
                    if (j == 0) {
                        txt_origin_zakaz.setText(jobj.optString("name"));
                    } else if (j == 1) {
                        txt_waypoint_1_zakaz.setText(jobj.optString("name"));
                        lin_way_1_zakaz.setVisibility(View.VISIBLE);
                    } else if (j == 2) {
                        txt_waypoint_2_zakaz.setText(jobj.optString("name"));
                        lin_way_2_zakaz.setVisibility(View.VISIBLE);
                    } else if (j == 3) {
                        txt_waypoint_3_zakaz.setText(jobj.optString("name"));
                        lin_way_3_zakaz.setVisibility(View.VISIBLE);
                    } else if (j == 4) {
                        txt_destination_zakaz.setText(jobj.optString("name"));
                    }
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        lin_map_search_address.setVisibility(View.GONE);
        lin_order_details.setVisibility(View.VISIBLE);
        card_order_detail.startAnimation(slide_up_cardviev);
    }


    /**
     * Receives the map and applies the raw style. When a location permission is granted, it also
     * enables the location layer, locks rotation and tilt, and moves the camera to the last known
     * fix.
     */
    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // Requests the latest renderer; the callback only logs.
        MapsInitializer.initialize(context, MapsInitializer.Renderer.LATEST, new OnMapsSdkInitializedCallback() {
            @Override
            public void onMapsSdkInitialized(@NonNull MapsInitializer.Renderer renderer) {
                Log.d("TAG", "onMapsSdkInitialized: ");
            }
        });
        map = googleMap;
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.google));
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        try {
            map.getUiSettings().setMyLocationButtonEnabled(true);
            // Without either location permission it asks for both and returns, leaving the
            // location layer off and the camera where it was.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
                return;
            }
            map.setMyLocationEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(false);
            map.getUiSettings().setTiltGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            //////////////////GPS////////////////////////////
            locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            criteria = new Criteria();
            // getBestProvider with true considers only enabled providers. Its last fix seeds
            // myLocation_x and myLocation_y before any update arrives.
            bestProvider = String.valueOf(locManager.getBestProvider(criteria, true));
//////////////////////////////////////GET LOCATION////////////
            Location location = locManager.getLastKnownLocation(bestProvider);
            if (location != null) {
                myLocation_x = location.getLatitude();
                myLocation_y = location.getLongitude();
            }

            // Default camera position when no location is known yet
            if (myLocation_y == 0.0) {
                setCameraPosition(new LatLng(40.425127, 49.8120074), 15, 0.0f);
            } else {
                setCameraPosition(new LatLng(myLocation_x, myLocation_y), 15, 0.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fallback name lookup through the platform Geocoder, used when the geocoding service reports
     * failure. It takes the first result's first address line and locality. An empty result makes
     * get(0) throw, which is logged, and the names keep their old values.
     */
    public void GetAddressName() {
        try {

            /////////get address name/////////////////////
            geocoder = new Geocoder(context, Locale.getDefault());
            addresses = geocoder.getFromLocation(myLocation_x, myLocation_y, 1);
            MY_CURRENT_LOCATION_ADDRESS_NAME = addresses.get(0).getAddressLine(0);
            MY_CURRENT_LOCATION_CITY_NAME = addresses.get(0).getLocality();
            Log.d("o-Address-Name", MY_CURRENT_LOCATION_ADDRESS_NAME + " " + MY_CURRENT_LOCATION_CITY_NAME);
        } catch (Exception e) {
            Log.d("o-Address-Name", e.toString());
        }
    }

    /**
     * Thin wrapper over the shared NewOrderItemAddresses singleton, so every route builder writes
     * to the same list.
     */
    private void addWayPoint(int type, int id, String address, String latType, double lat, double lng) {
        newOrderItemAddresses.addAddress(type, id, address, latType, lat, lng);
    }

    private void removeWayPoint(int orderIndex) {
        newOrderItemAddresses.removeByPosition(orderIndex);
    }

    public static void clearAllLocations() {
        newOrderItemAddresses.clearAddressList();
    }

    /**
     * Builds a two-stop route from the current fix to the chosen place, stores it as JSON in
     * utils.all_way_points and requests prices. Without a fix, the route and the address store are
     * left empty and nothing is priced.
     */
    public void ev_ish(String name, double location_x, double location_y) {
        utils.all_way_points = "";
        clearAllLocations();
        if (myLocation_x != 0.0) {
            if (MY_CURRENT_LOCATION_ADDRESS_NAME.equals("")) {
                new LoadCordinateAddressName().execute("");
            }
            // LoadCordinateAddressName runs in the background, so when the name was still empty
            // the origin is added with the empty name. The origin is added with type 0 and id 1,
            // and the destination with type 1 and id 2.
            addWayPoint(0, 1, MY_CURRENT_LOCATION_ADDRESS_NAME, ".", myLocation_x, myLocation_y);
            addWayPoint(1, 2, name, ".", location_x, location_y);
            List<NewOrderItemAddresses> addressList = newOrderItemAddresses.getAddressList();
            JSONArray jsonArray = new JSONArray();

            // Each stop becomes an object with id, name, lat and lng from the store, plus a fixed
            // type "1", price "9", will_pay "0" and an empty street. Example:
            // [{"id":1,"name":...},{"id":2,"name":...}], with the origin first.
            for (int i = 0; i < addressList.size(); i++) {
                NewOrderItemAddresses addressItem = addressList.get(i);
                JSONObject addressObject = new JSONObject();
                try {
                    addressObject.put("id", addressItem.getId());
                    addressObject.put("name", addressItem.getStreet());
                    addressObject.put("type", "1");
                    addressObject.put("lat", addressItem.getLatitude());
                    addressObject.put("lng", addressItem.getLongitude());
                    addressObject.put("price", "9");
                    addressObject.put("will_pay", "0");
                    addressObject.put("street", "");
                    jsonArray.put(addressObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            utils.all_way_points = jsonArray.toString();
            /////////////////////GET PRICE////////////////////////
            new LoadGetPrice().execute("");
            Log.d("o-all_way_points", utils.all_way_points);
        }
    }

    ///////////////////ANIMATE CAMERA POSITION///////////////////////////////
    public static void setCameraPosition(LatLng place, int zoom, float tilt) {
        // Animates the camera to centre on the place at the given zoom. Does nothing while the map
        // is null.
        try {
            if (map != null) {
                CameraPosition camPos = new CameraPosition.Builder().target(place) //Center Set
                        .zoom(zoom)         //Zoom
                        .build();
                map.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///////////////READ CURRENT LOCATION/////////////////
    private static final float LOCATION_REFRESH_DISTANCE = 20f;
    /**
     * Minimum interval of 1000 ms and minimum movement of 20 m between location updates.
     */
    private static final long LOCATION_REFRESH_TIME = 1000;

    /**
     * Registers one listener for both GPS and network updates, so whichever provider reports last
     * sets the coordinates. Without a location permission it returns before registering, and the
     * coordinates then come only from onMapReady.
     */
    private void getCurrentLocation() {
        if (locManager == null) {
            locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        }
        locListener = new LocationListener() {
            Location mLastLocation;

            @Override
            public void onProviderEnabled(String provider) {
                GPS_ON_OFF = 1;
                Log.d("o-GPS ON-OFF", "ON");
            }

            @Override
            public void onProviderDisabled(String provider) {
                GPS_ON_OFF = 0;
                Log.d("o-GPS ON-OFF", "OFF");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onLocationChanged(Location location) {
                mLastLocation = location;
                LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                myLocation_x = myLocation.latitude;
                myLocation_y = myLocation.longitude;
                // While no name is resolved, each fix starts another LoadCordinateAddressName, so
                // several lookups can run until one succeeds.
                if (MY_CURRENT_LOCATION_ADDRESS_NAME.equals("")) {
                    new LoadCordinateAddressName().execute("");
                }
                Log.d("o-GPS Location", "lat: " + myLocation_x + " lon: " + myLocation_y);
            }
        };
        // Check Permissions Now
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, locListener);
        locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, locListener);
    }

    /**
     * Any RESULT_OK re-prices the current utils.all_way_points; the request code is not checked.
     * getActivity() is null once the fragment is detached, and then no request is made.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (getActivity() != null) {
                new LoadGetPrice().execute("");
            }


        }
    }

    //////////////////GET PRICE///////////////////////////
    private class LoadGetPrice extends AsyncTask<String, String, String> {
        /**
         * LoadGetPrice asks the server for tariff prices for the current route, selects the first
         * tariff and shows the route card with the start button. The shared progress dialog is
         * shown here and dismissed in onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // The route JSON is URL-encoded so its quotes, braces and commas arrive as one
                // query value.
                String waypoints = URLEncoder.encode(utils.all_way_points, "UTF-8");
                // The URL starts the query with "?&", followed by km, the customer's phone and the
                // encoded routes.
                String urlParameters = utils.API_URL + "calculate/price?" + "&km=" + DESTINATION_KM + "&customer_phone=" + uDetails.getUPhone() + "&routes=" + waypoints;
                resultedData = httpHandler.getJSON(urlParameters);
                Log.d("o-PriceDialog-result", urlParameters);
            } catch (Exception e) {
                Log.d("o-Get Price URL exeption", e.toString());
            }
            return resultedData;
        }

        @Override
        protected void onPostExecute(String cordinats) {
            try {
                progressDialog.dismiss();
                // A null response shows a retry toast. A status of "false" returns with the
                // previous price and card left as they were.
                if (cordinats != null) {

                    UDetails uDetails = UDetails.getInstance(context);
                    JSONObject jsonObjectResponsed = new JSONObject(resultedData);
                    if (jsonObjectResponsed.optString("status").equals("false")) {
                        return;
                    }
                    JSONArray jArray = jsonObjectResponsed.optJSONArray("results");
                    tariffRowItems = new ArrayList<TariffRowItem>();

                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jobj = jArray.getJSONObject(i);
                        int tariff_id = jobj.optInt("id");
                        String tariff_price = jobj.optString("price");
                        int tariff_payment_method = jobj.optInt("payment_method");
                        // Overwritten for every tariff, so DESTINATION_KM ends with the last
                        // tariff's km.
                        DESTINATION_KM = jobj.optString("km");
                        ////////////////FAVORİTE STATUS//////////////////////
                        String order_price;
                        // A favorite user (getUFavorite() == 1) gets every tariff priced "0".
                        if (uDetails.getUFavorite() == 1) {
                            order_price = "0";
                        } else {
                            order_price = tariff_price;
                        }
                        TariffRowItem tariff = new TariffRowItem(tariff_id, "", "", order_price, 0, tariff_payment_method, "");
                        tariffRowItems.add(tariff);
                        // The first tariff becomes the selected one. Example: results
                        // [{id:2,price:"5.40"},{id:3,price:"8"}] select tariff "2" with
                        // Order_price "5.40", shown as "5.40 ₼".
                        if (i == 0) {
                            SECILMISH_TARIF = String.valueOf(jobj.optInt("id"));
                            utils.Order_price = order_price;
                        }
                    }

                    // The label shows the price of the selected tariff, the one that is ordered.
                    txt_order_price.setText(utils.Order_price + " ₼");
                    ///////////SHOW END WEY POINT ITEMS//////////////////
                    txt_start_zakaz.setVisibility(View.VISIBLE);
                    // The start button is made visible only here, after a price has been set in
                    // utils.Order_price, which START_ZAKAZ sends.
                    txt_start_zakaz.setAnimation(slide_out_button);
                    priceDialog();
                } else {
                    Toast.makeText(context, "Yenidən cəhd edin.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.d("o-PriceDialog ex", e.toString());
            }
        }
    }

    /**
     * Places a marker by kind. 0 uses the origin icon and 1 the destination icon, both scaled to
     * 70 × 70 px. 2 is the driver pin: it clears the map, collapses the panel and fits the camera
     * to the driver and the user. Any other kind adds nothing.
     */
    public static void AddMarker(String name, double lat, double lng, int type_marker) {
        LatLng myLocationLatLng = new LatLng(lat, lng);
        Bitmap bitmapRes = null;
        Bitmap resized = null;
        int dimen = 70;
        switch (type_marker) {
            case 0:
                bitmapRes = BitmapFactory.decodeResource(context.getResources(), R.mipmap.polylineorigin);
                resized = Bitmap.createScaledBitmap(bitmapRes, dimen, dimen, false);
                break;
            case 1:
                bitmapRes = BitmapFactory.decodeResource(context.getResources(), R.mipmap.polylinedestionation2);
                resized = Bitmap.createScaledBitmap(bitmapRes, dimen, dimen, false);
                break;
            case 2:
                map.clear();
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                addMarkerWithCustomView(map, name, lat, lng);
                break;
        }
        // Type 2 already drew its own marker in the switch, so only the icon kinds add one here.
        if (bitmapRes != null && type_marker != 2) {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(resized);
            map.addMarker(new MarkerOptions().position(myLocationLatLng).title(name).icon(icon).flat(false));
        }

    }

    /////////CUSTOM VIWERR/////////////////////////////////
    public static void addMarkerWithCustomView(GoogleMap map, String name_addres, double latitude, double longitude) {
        // Create a LatLng object for the marker position
        LatLng position = new LatLng(latitude, longitude);

        // Inflate the custom view
        LayoutInflater inflater = LayoutInflater.from(context);
        // The pin layout is inflated without a parent and rendered to a bitmap, because a marker
        // icon is a bitmap, not a live view.
        View customView = inflater.inflate(R.layout.map_custom_pin, null);
        ImageView customImageView = customView.findViewById(R.id.img_driver_pin);
        // Add a marker to the map with the specified position and custom view
        Marker marker = map.addMarker(new MarkerOptions()
                .position(position)
                .title(name_addres));
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmapFromView(customView)));


        // Fits both the driver and the user on screen.
        UPDATE_CAMERA(latitude, longitude, myLocation_x, myLocation_y);

    }

    private static Bitmap getBitmapFromView(View view) {
        // UNSPECIFIED lets the view take the size it wants. The bitmap is created at that size,
        // and a zero size makes createBitmap throw.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The view is laid out at the measured size before drawing; otherwise its children have no
        // positions and draw nothing.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Clears the map, places markers for every stop in the shared address store and returns a
     * Directions request URL for driving between them.
     */
    private String getDirectionsUrl() {
        String parameters = "";
        map.clear();
        String str_o = "", via_waypoints = "waypoints=via:", str_dest = "", mode = "";
        try {
            List<NewOrderItemAddresses> addressList = newOrderItemAddresses.getAddressList();
            System.out.println("o-Polyline-parametres ======= " + addressList.size());
            for (int i = 0; i < addressList.size(); i++) {
                NewOrderItemAddresses Object_address_new = addressList.get(i);
                System.out.println("o-Polyline-parametres " + Object_address_new.getLongitude());
                // Example with stops A, B, C and D: A is the origin, B and C become via points,
                // and D is the destination. With three stops, only B is a via point.
                if (i == 0) {
                    str_o = "origin=" + Object_address_new.getLatitude() + "," + Object_address_new.getLongitude();
                    AddMarker(Object_address_new.getStreet(), Object_address_new.getLatitude(), Object_address_new.getLongitude(), 0);
                }
                // When there are exactly 2 addresses, no via points are added, and the parameter
                // is left out below.
                if (addressList.size() == 3) {
                    if (i == 1) {
                        via_waypoints += Object_address_new.getLatitude() + "," + Object_address_new.getLongitude() + "|via:";
                        AddMarker(Object_address_new.getStreet(), Object_address_new.getLatitude(), Object_address_new.getLongitude(), 1);
                    }
                } else if (addressList.size() > 3) {
                    // When there are more than 3 addresses, every index between the origin and the
                    // destination becomes a via point. Each via entry ends with "|via:", and the
                    // last one's is dropped below.
                    if (i != 0 && i != addressList.size() - 1) {
                        via_waypoints += Object_address_new.getLatitude() + "," + Object_address_new.getLongitude() + "|via:";
                        AddMarker(Object_address_new.getStreet(), Object_address_new.getLatitude(), Object_address_new.getLongitude(), 1);
                    }
                }
                // Destination of route
                if (i == addressList.size() - 1) {
                    str_dest = "destination=" + Object_address_new.getLatitude() + "," + Object_address_new.getLongitude();
                    AddMarker(Object_address_new.getStreet(), Object_address_new.getLatitude(), Object_address_new.getLongitude(), 1);
                }
                // The camera is fitted to each stop and the user in turn, so the last call, for
                // the destination, is the one left on screen.
                UPDATE_CAMERA(Object_address_new.getLatitude(), Object_address_new.getLongitude(), myLocation_x, myLocation_y);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        // Building the parameters to the web service
        String sensor = "sensor=false";
        mode = "mode=driving";
        String alternatives = "alternatives=false";
        String units = "units=metric";
        String key = "key=YOUR_GOOGLE_MAPS_API_KEY";
        // Drops the trailing "|via:" and appends "&". Example: "waypoints=via:B|via:C|via:"
        // becomes "waypoints=via:B|via:C&". With no via points, the parameter is empty.
        via_waypoints = via_waypoints.equals("waypoints=via:") ? "" : via_waypoints.substring(0, via_waypoints.length() - "|via:".length()) + "&";
        // An empty store leaves the origin and destination empty, so the query then begins with
        // "&&".
        parameters = str_o + "&" + str_dest + "&" + via_waypoints + sensor + "&" + mode + "&" + alternatives + "&" + units + "&" + key;
        System.out.println("o-Polyline-parametres " + parameters);
        // Output format
        String output = "json";
        // Building the url to the web service
        String url = utils.DIRECTIONS_URL + output + "?" + parameters;
        Log.d("o-Map Direction url", url);
        return url;
    }

    ////////////UPDATE CAMERA POSTION//////////////////////////
    static public void UPDATE_CAMERA(double x1, double y1, double x2, double y2) {
        // Fits the camera to the two points with 200 px padding. Example: with no fix yet, the
        // user point is 0,0, so the bounds stretch to include it. Errors from the map, such as
        // bounds requested before layout, are logged.
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            LatLng pointLoc = new LatLng(x1, y1);
            LatLng customerLoc = new LatLng(x2, y2);

            builder.include(pointLoc);
            builder.include(customerLoc);
            LatLngBounds bounds = builder.build();
            int padding = 200; // offset from edges of the map in pixels
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            map.animateCamera(cu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /////////////////POLYLINE//////////////////////////////
    static public void POLYLINE(List<List<HashMap<String, String>>> splitLatLngObject) {

        // Draws the route from parsed directions: a list of paths, each a list of maps with "lat"
        // and "lng" strings. Points missing either key or failing to parse are skipped, and null
        // input draws nothing.
        ArrayList<LatLng> points;
        PolylineOptions lineOptions = null;
        if (splitLatLngObject != null) {
            try {

                lineOptions = new PolylineOptions()

                        .width(10).color(ContextCompat.getColor(context, R.color.colorBlack))
                        .startCap(new SquareCap())
                        .endCap(new SquareCap())
                        .geodesic(true)
                        .jointType(JointType.ROUND);
                polylinePoints = new ArrayList<>();
                for (int i = 0; i < splitLatLngObject.size(); i++) {
                    points = new ArrayList<>();
                    List<HashMap<String, String>> path = splitLatLngObject.get(i);

                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);
                        try {
                            String latitudeString = point.get("lat");
                            String longitudeString = point.get("lng");


                            if (latitudeString != null && longitudeString != null) {
                                double latitude = Double.parseDouble(point.get("lat"));
                                double longitude = Double.parseDouble(point.get("lng"));
                                LatLng position = new LatLng(latitude, longitude);
                                points.add(position);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    lineOptions.addAll(points);
                    polylinePoints.addAll(points);
                }

                // The polyline is added with all points, and the animator then replaces them with
                // a growing prefix.
                polyline = map.addPolyline(lineOptions);


                // Draw the route progressively
                ValueAnimator animator = ValueAnimator.ofInt(0, 100);
                // Over 1.5 s the animated value runs from 0 to 100, read as the percentage of
                // points to draw.
                animator.setDuration(1500);

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int animatedValue = (int) animation.getAnimatedValue();
                        // Example: 200 points at animated value 50 draw the first 100, and the
                        // final update at 100 draws all of them.
                        int pointsToDraw = (int) (polylinePoints.size() * (animatedValue / 100f));
                        List<LatLng> animatedPoints = polylinePoints.subList(0, pointsToDraw);

                        polyline.setPoints(animatedPoints);
                    }

                    public void onAnimationEnd(Animator animator) {
                        polyline.setPoints(polylinePoints);
                    }

                });

                animator.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds the recent-places list: ad locations first, then each past order's destinations,
     * skipping home, work and duplicates. Up to three of them are then shown at random.
     */
    public void LOAD_END_DESTINATIONS() {
        try {
            destination_rowItems = new ArrayList<LasDestionationsRowItem>();
            //////////////////ADVERTT/////////////////////////////////////////////////////
            if (uDetails.getUDetailsJsonObject().has("adLocations")) {
                if (!uDetails.getUDetailsJsonObject().isNull("adLocations")) {
                    JSONArray locations = uDetails.getUDetailsJsonObject().optJSONArray("adLocations");
                    Log.d("o-Advert", String.valueOf(locations));
                    for (int j = 0; j < locations.length(); j++) {
                        JSONObject jadvert = locations.getJSONObject(j);
                        String adv_name = jadvert.optString("name");
                        double adv_lat = jadvert.getDouble("lat");
                        double adv_lon = jadvert.getDouble("lng");
                        String adv_type = jadvert.optString("type");
                        LasDestionationsRowItem items = new LasDestionationsRowItem(adv_name, adv_lat, adv_lon, adv_type);
                        destination_rowItems.add(items);
                    }
                }
            }
            if (uDetails.getUDetailsJsonObject().has("customer_orders")) {
                if (!uDetails.getUDetailsJsonObject().isNull("customer_orders")) {
                    JSONArray customer_orders = uDetails.getUDetailsJsonObject().optJSONArray("customer_orders");
                    for (int j = 0; j < customer_orders.length(); j++) {
                        JSONObject obj = customer_orders.getJSONObject(j);
                        JSONArray end_points = obj.optJSONArray("destination");
                        // optJSONArray returns null when "destination" is missing; such an order
                        // adds no place.
                        for (int i = 0; end_points != null && i < end_points.length(); i++) {
                            JSONObject jend_points = end_points.getJSONObject(i);
                            String _name = jend_points.optString("name");
                            double _lat = jend_points.getDouble("lat");
                            double _lon = jend_points.getDouble("lng");
                            // Skip home and work addresses
                            if (_lat != uDetails.getIshAddressLatitude() && _lat != uDetails.getEvAddressLatitude()) {
                                // Duplicates are detected by latitude alone, and home and work are
                                // excluded the same way, by comparing latitudes.
                                boolean locationExistsInRowItems = false;
                                for (int k = 0; k < destination_rowItems.size(); k++) {
                                    if (destination_rowItems.get(k).get_lat() == _lat) {
                                        locationExistsInRowItems = true;
                                        break;
                                    }
                                }
                                if (!locationExistsInRowItems) {
                                    LasDestionationsRowItem items_end_points = new LasDestionationsRowItem(_name, _lat, _lon, "");
                                    destination_rowItems.add(items_end_points);
                                }

                            }

                        }
                    }
                }
            }

            // Show up to 3 random destinations
            List<LasDestionationsRowItem> items = new ArrayList<>();
            // Shuffles the full list in place, so the click handler's position still points at the
            // shown item. Example: with 5 places collected, 3 random ones are shown.
            Collections.shuffle(destination_rowItems);
            int itemsToGet = Math.min(destination_rowItems.size(), 3);
            for (int i = 0; i < itemsToGet; i++) {
                items.add(destination_rowItems.get(i));
            }
            LastDestinationAddress adapter = new LastDestinationAddress(context, R.layout.last_destinations_list_item,
                    items);
            lst_destiantion_address.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the map, then scatters 4 to 11 pins at random inside a disc of radius 0.5 km around a
     * fixed point.
     */
    private static void addRandomMarkers() {
        try {
            if (map != null) {
                map.clear();
                Random random = new Random();
                // Define the center point around which the markers will be randomly placed
                LatLng centerLatLng = new LatLng(40.420958, 49.969560);
                // Number of random markers to add
                int maxMarkers = 11;
                // nextInt(8) + 4 gives a count from 4 to 11 inclusive.
                int minMarkers = 4;
                // Generate a random number of markers within the specified range
                int numberOfMarkers = random.nextInt(maxMarkers - minMarkers + 1) + minMarkers;
                // Loop to add random markers
                for (int i = 0; i < numberOfMarkers; i++) {
                    double radiusKm = 1;
                    double randomAngle = Math.toRadians(random.nextDouble() * 360);
                    // Taking the square root of a uniform value spreads the pins evenly over the
                    // disc's area instead of crowding the centre. radiusKm/2 sets the radius to
                    // 0.5 km.
                    double randomDistance = Math.sqrt(random.nextDouble()) * radiusKm/2;
                    // The polar offset is split into km north (deltaX) and east (deltaY). These
                    // are turned into degrees below: 111.32 km per degree of latitude, and for
                    // longitude that figure times the cosine of the latitude. Example: 0.5 km
                    // north adds 0.5 / 111.32 ≈ 0.00449°.
                    double deltaX = randomDistance * Math.cos(randomAngle);
                    double deltaY = randomDistance * Math.sin(randomAngle);
                    // Convert the km offsets to degrees
                    LatLng markerLatLng = new LatLng(
                            centerLatLng.latitude + deltaX / 111.32,
                            centerLatLng.longitude + deltaY / (111.32 * Math.cos(Math.toRadians(centerLatLng.latitude)))
                    );
                    int dimen = 35;
                    // Each pin decodes the icon again and scales it to 35 × 35 px.
                    Bitmap bitmapRes = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.polylineorigin)).getBitmap();
                    Bitmap resized = Bitmap.createScaledBitmap(bitmapRes, dimen, dimen, false);
                    // Add the marker to the map
                    map.addMarker(new MarkerOptions().position(markerLatLng).icon(BitmapDescriptorFactory.fromBitmap(resized)).title("Beep sürücü"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Loads the customer's last order and redraws the order panel, route, tips and driver details
     * from it. Any failed or empty answer returns the screen to the search state. A null response
     * leaves the panel as it was.
     */
    public class LoadRealTimeOrderStatus extends AsyncTask<String, String, String> {
        String resultedData = null;

        @Override
        protected void onPreExecute() {
            // The searching GIF is loaded before the request, so it is ready if the status shows
            // it.
            Glide.with(context)
                    .asGif()
                    .load(R.mipmap.searching56)
                    .placeholder(R.mipmap.searching56)
                    .error(R.mipmap.searching56)
                    .into(img_searching_driver);
        }

        @Override
        protected String doInBackground(String... args) {

            try {
                // The request URL carries no parameters. A thrown error is swallowed and null is
                // returned.
                String urlParameters = utils.API_URL + "detail?";
                resultedData = httpHandler.getJSON(urlParameters);
            } catch (Exception e) {
            }
            return resultedData;
        }

        @Override
        protected void onPostExecute(String resultedData) {
            try {
                if (resultedData != null) {
                    try {
                        JSONObject jsonObjectResponsed = new JSONObject(resultedData);
                        // Three cases lead to a full reset: status "false", no customer_last_order
                        // object, or an empty one.
                        if (jsonObjectResponsed.optString("status").equals("false")) {
                            REFRESHH_ALL_PROCESS();
                            return;
                        }
                        JSONObject result = jsonObjectResponsed.optJSONObject("customer_last_order");
                        if (result == null) {
                            REFRESHH_ALL_PROCESS();
                            return;
                        } else {

                            Log.d("o-customer_last_order", String.valueOf(result));

                            //////////////////CLEAR DATASTORAGE///////////////////////
                            clearAllLocations();
                            // The address store was emptied just above, so the stops added below
                            // mirror only the server's routes.
                            if (result.length() == 0) {
                                REFRESHH_ALL_PROCESS();
                                return;
                            }
                            // A live order hides the start button and the search bar and enables
                            // dragging of the panel.
                            txt_start_zakaz.setVisibility(View.GONE);
                            lin_map_search_address.setVisibility(View.GONE);
                            slidingUpPanelLayout.setEnabled(true);
                            utils.Order_id = result.optString("id");
                            utils.Order_status = result.optInt("status");
                            utils.Order_tariff_name = result.optString("tariff_name");
                            utils.Order_payment_method = result.optString("payment_method");
                            utils.Order_price = result.optString("price");
                            utils.Order_distance = result.optString("order_value");
                            utils.Order_time = result.optString("time");
                            utils.Order_delivery_time = result.optString("delivery_time");
                            utils.Order_index = result.optInt("index");
                            // all_way_points is set to the server's route JSON, so START_ZAKAZ and
                            // re-pricing see the live order.
                            utils.all_way_points = result.optString("routes");

                            try {
                                JSONArray jsonArray = new JSONArray(result.optString("routes"));

                                // Loop through the array and extract data
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    int id = jsonObject.getInt("id");
                                    String street = jsonObject.getString("name");
                                    String latitudeType = ".";
                                    double latitude = jsonObject.getDouble("lat");
                                    double longitude = jsonObject.getDouble("lng");

                                    // Stops are added with positions starting at 1, whereas ev_ish
                                    // uses 0 for its origin. A malformed entry stops the loop and
                                    // keeps the stops added before it.
                                    addWayPoint(i + 1, id, street, latitudeType, latitude, longitude);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            /////////ORDER DETAILS/////////////////////
                            txt_order_price.setText(utils.Order_price + " ₼");
                            txt_price_in_order.setText("Ödəniş:  " + utils.Order_payment_method);
                            lin_order_detail_header.setVisibility(View.VISIBLE);
                            lin_order_details.setVisibility(View.VISIBLE);
                            lin_driver_details.setVisibility(View.GONE);
                            lin_order_details.setAnimation(slide_out_button);
                            txt_imtina_et.setVisibility(View.VISIBLE);
                            Log.d("o-Order Status", String.valueOf(result.optInt("status")));
                            // Hidden by default; only statuses 0, 1 and 600 show it again.
                            img_searching_driver.setVisibility(View.GONE);

                            // Status texts: 0 and 600 mean searching, 1 driver found, 2 starts the
                            // arrival-time loop, 3 driver at the address (cancel hidden), and 8
                            // trip under way (cancel hidden, route requested). Any other value
                            // keeps only the common fields set above.
                            switch (result.optInt("status")) {
                                case 0:
                                    img_searching_driver.setVisibility(View.VISIBLE);
                                    txt_order_header.setText("Sürücü axtarılır...");
                                    txt_gozleme_message.setText("Xahiş edirik gözləyin, Beep sizə ən yaxın sürücünü göndərəcək...");
                                    break;
                                case 1:
                                    img_searching_driver.setVisibility(View.VISIBLE);
                                    txt_order_header.setText("Sürücü tapıldı!");
                                    txt_gozleme_message.setText("1 dəq. Sürücümüz sifarişinizi incələyir, gözləyin...");
                                    break;
                                case 2:
                                    // Refresh the arrival time periodically; a reload replaces the
                                    // loop of the one before.
                                    if (handler != null) {
                                        handler.removeCallbacks(runnable);
                                    }
                                    // A new handler and runnable replace the old ones, so the
                                    // handler field read in run() is the current one.
                                    handler = new Handler(Looper.getMainLooper());
                                    runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            getDriverDeliverytime(1);
                                            // The loop reposts itself every 58 s until
                                            // removeCallbacks is called with this runnable (the
                                            // next status-2 reload or onDestroy).
                                            handler.postDelayed(this, 58000);
                                        }
                                    };
                                    handler.post(runnable);
                                    break;
                                case 3:
                                    ///////// driver arrived////////////////
                                    txt_order_header.setText("Sürücü ünvandadır!");
                                    txt_gozleme_message.setText("Sürücü sizi gözləyir. 10 dəq sonra, gözləmə ödənişlidir.");
                                    txt_imtina_et.setVisibility(View.GONE);
                                    break;
                                case 600:
                                    img_searching_driver.setVisibility(View.VISIBLE);
                                    txt_order_header.setText("Sürücü axtarılır...");
                                    txt_gozleme_message.setText("Xahiş edirik gözləyin, Beep sizə ən yaxın sürücünü göndərəcək...");
                                    break;
                                case 8:
                                    txt_order_header.setText("Sükan BEEP-də");
                                    txt_gozleme_message.setText("Lütfən kəmərinizi bağlayın.");
                                    txt_imtina_et.setVisibility(View.GONE);
                                    try {
                                        // Directions are requested only while
                                        // utils.POLYLINE_RESULT is null; REFRESHH_ALL_PROCESS sets
                                        // it back to null. getDirectionsUrl also clears the map
                                        // and places the stop markers.
                                        if (utils.POLYLINE_RESULT == null) {
                                            String url = getDirectionsUrl();
                                            DownloadTask downloadTask = new DownloadTask();
                                            downloadTask.execute(url);
                                            Log.d("o-Load POLYLINE", url);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            try {
                                // Missing tips make getJSONObject throw, which is only logged,
                                // leaving the previous tip values.
                                JSONObject tip_array = result.getJSONObject("tips");
                                ORDER_TIP(tip_array);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                txt_origin_zakaz.setText(result.optString("orign_name"));
                                /* end points*/
                                JSONArray end_points = result.optJSONArray("destination");

                                // The destination array holds the stops after the origin: 1 entry
                                // is the destination, 2 are waypoint 1 and the destination, and up
                                // to 4 include three waypoints. A missing array makes length()
                                // throw, so only the origin label is updated.
                                for (int j = 0; j < end_points.length(); j++) {
                                    JSONObject jobj = end_points.getJSONObject(j);
                                    ////////////////WAY POINTS//////////////////////////////
                                    if (end_points.length() == 1) {
                                        txt_destination_zakaz.setText(jobj.optString("name"));
                                    } else if (end_points.length() == 2) {
                                        //////////////way point 1 /////////////////
                                        if (j == 0) {
                                            txt_waypoint_1_zakaz.setText(jobj.optString("name"));
                                            lin_way_1_zakaz.setVisibility(View.VISIBLE);
                                        }
                                        ///////////////end point /////////////////
                                        else if (j == 1) {
                                            txt_destination_zakaz.setText(jobj.optString("name"));
                                        }
                                    }
                                    if (end_points.length() == 3) {
                                        //////////////way point 1 /////////////////
                                        if (j == 0) {
                                            txt_waypoint_1_zakaz.setText(jobj.optString("name"));
                                            lin_way_1_zakaz.setVisibility(View.VISIBLE);
                                        }
                                        //////////////way point 2 /////////////////
                                        else if (j == 1) {
                                            txt_waypoint_2_zakaz.setText(jobj.optString("name"));
                                            lin_way_2_zakaz.setVisibility(View.VISIBLE);
                                        }
                                        ///////////////end point /////////////////
                                        else if (j == 2) {
                                            txt_destination_zakaz.setText(jobj.optString("name"));
                                        }
                                    }
                                    if (end_points.length() == 4) {
                                        //////////////way point 1 /////////////////
                                        if (j == 0) {
                                            txt_waypoint_1_zakaz.setText(jobj.optString("name"));
                                            lin_way_1_zakaz.setVisibility(View.VISIBLE);
                                        }
                                        //////////////way point 2 /////////////////
                                        else if (j == 1) {
                                            txt_waypoint_2_zakaz.setText(jobj.optString("name"));
                                            lin_way_2_zakaz.setVisibility(View.VISIBLE);
                                        }
                                        //////////////way point 3 /////////////////
                                        else if (j == 2) {
                                            txt_waypoint_3_zakaz.setText(jobj.optString("name"));
                                            lin_way_3_zakaz.setVisibility(View.VISIBLE);
                                        }
                                        ///////////////end point /////////////////
                                        else if (j == 3) {
                                            txt_destination_zakaz.setText(jobj.optString("name"));
                                        }
                                    }

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                ////////////DRİVER DETAILS//////////////////////////
                                if (result.has("taxi_object")) {
                                    // Driver details are read only from a non-empty JSON object.
                                    // Any other value leaves the driver row as it was set above,
                                    // hidden.
                                    if (!result.isNull("taxi_object")) {
                                        Object intervention = result.get("taxi_object");
                                        if (intervention instanceof JSONObject) {
                                            JSONObject jobjtaxi = ((JSONObject) intervention);
                                            if (!(jobjtaxi.length() == 0)) {
                                                utils.Order_taxi = jobjtaxi.optString("firstname");
                                                utils.Order_taxi_code = jobjtaxi.optString("code");
                                                utils.Order_taxi_car_code = jobjtaxi.optString("number");
                                                utils.Order_taxi_driver_phone = jobjtaxi.optString("phone");
                                                utils.Order_taxi_Latitude = jobjtaxi.optDouble("latitude");
                                                utils.Order_taxi_Longitude = jobjtaxi.optDouble("longitude");
                                                txt_driver_name.setText(utils.Order_taxi);
                                                lin_driver_details.setVisibility(View.VISIBLE);
                                                try {
                                                    // For statuses 2 and 3, the driver pin is drawn at
                                                    // speed 15, which is inside the 10–100 speed band of
                                                    // GET_DRIVER_CORDINATE.
                                                    if ((result.optInt("status") == 2 || result.optInt("status") == 3)) {
                                                        GET_DRIVER_CORDINATE(jobjtaxi.optDouble("latitude"), jobjtaxi.optDouble("longitude"), 15);
                                                    }
                                                    // The profile image URL is the base from the user
                                                    // details plus the driver code and "-profile.jpg".
                                                    // The driver icon shows while the image loads.
                                                    Picasso.get().load(uDetails.getDriverProfileImg() + utils.Order_taxi_code + "-profile.jpg").placeholder(R.mipmap.drivericon).into(img_driver);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                lin_driver_details.setVisibility(View.GONE);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the current position to a name through the geocoding service and stores it as
     * MY_CURRENT_LOCATION_ADDRESS_NAME. A success value of "false" falls back to GetAddressName.
     */
    public class LoadCordinateAddressName extends AsyncTask<String, String, String> {
        String resultedData = null;

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            try {
                // The coordinates are read when the background step runs, so a fix arriving
                // between execute and this step is already used.
                String urlParameters = utils.GEOCODING_URL + "geocoding.php?latitude=" + myLocation_x + "&longitude=" + myLocation_y + "&token=YOUR_GEOCODING_TOKEN";
                resultedData = httpHandler.getJSON(urlParameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultedData;
        }

        @Override
        protected void onPostExecute(String resultedData) {
            try {
                progressDialog.dismiss();
                // A null response makes parsing throw. The error is only logged, the name stays
                // empty, and the next location fix starts another lookup.
                JSONObject jsonObjectResponsed = new JSONObject(resultedData);
                if (jsonObjectResponsed.optString("success").equals("false")) {
                    GetAddressName();
                    return;
                } else {
                    JSONObject result = jsonObjectResponsed.getJSONObject("data");
                    // Example: name "A" and street_name "B" give "A (B)".
                    MY_CURRENT_LOCATION_ADDRESS_NAME = result.optString("name") + " (" + result.optString("street_name") + ")";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
