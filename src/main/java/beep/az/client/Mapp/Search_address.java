/*
 * Lets the user build a route of up to five points: slot 0 is the start, slots 1 to 3 are stops
 * and slot 4 is the end. A point can be chosen by typing into a box and tapping a suggestion from
 * the address search API, or by switching to map mode and moving the map so its centre is
 * reverse-geocoded into the active box. SEARCHBOX holds the active slot and is shared state: focus
 * changes set it, and the suggestion click, the typed search and the geocode callback all read it.
 * Each chosen point goes into the shared NewOrderItemAddresses store under its slot. The confirm
 * button sorts those points into a JSON array in utils.all_way_points, then either returns
 * RESULT_OK for a new order or sends an update for an order being changed.
 */
package beep.az.client.Mapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import beep.az.client.Details.UDetails;
import beep.az.client.R;
import beep.az.client.User_DB.HttpHandler;
import beep.az.client.utils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's own onMapReady override is empty; the real map setup runs in the anonymous
 * callback that onCreate registers after reading the intent and binding the views.
 */
public class Search_address extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * onCreate sets this to an empty object, but both AsyncTasks parse their responses into local
     * variables with the same name, which hide this field.
     */
    static JSONObject jobj;
    /**
     * Recreated on every onCreate and shared by the background threads of both the search task and
     * the reverse-geocode task.
     */
    public static HttpHandler httpHandler;

    /**
     * The five boxes map to slots by their suffix: box 0 is the start, boxes 1 to 3 are stops and
     * box 4 is the end, which is the same index passed to addWayPoint.
     */
    public EditText edit_way_point_address_name_0;
    public EditText edit_way_point_address_name_1;
    public EditText edit_way_point_address_name_2;
    public EditText edit_way_point_address_name_3;
    public EditText edit_way_point_address_name_4;
    public LoadCordinateAddressName loadCordinateAddressName;
    /**
     * Static and null until the map callback runs, which is why the location listener checks it
     * before use.
     */
    public static GoogleMap map;
    /**
     * Holds the last reverse-geocoded label in the form "name,  street_name". It is separate from
     * the static field of the same name on Mapp that onCreate reads.
     */
    public String MY_CURRENT_LOCATION_ADDRESS_NAME = "";
    public static UDetails uDetails;
    /**
     * Set to the camera target each time the camera goes idle, and read again when the geocode
     * result is stored as a point.
     */
    Double mylat = 0.0, mylon = 0.0;
    Context context;
    /**
     * The rows behind the list: first the saved destinations, then each non-empty search result
     * set. The item click and getView index into it by list position.
     */
    List<SearchRowItemAddress> rowItemsAddress;
    String search_url, ADDRESS_ID;

    TextView txt_map_tesdiqle, txt_sifarish_et;
    ListView search_list;
    RelativeLayout lin_map;
    RelativeLayout relat_list;
    SupportMapFragment mapFragment;
    ImageView img_origin_pin, img_way_point_pin_1, img_way_point_pin_2, img_way_point_pin_3, img_end_address_pin;
    ImageView img_clear_start_address, img_clear_end_address, img_way_point_clear_1, img_way_point_clear_2, img_way_point_clear_3;
    /**
     * The active slot, from 0 to 4. It decides which box a tapped suggestion, a typed search or a
     * map pick belongs to.
     */
    int SEARCHBOX = 0;
    int SEARCH_NUMBER = 0;
    /**
     * 0 means list mode, where boxes take text input; 1 means map-pick mode, where the camera
     * centre fills the active box. Only xeriteden_sec toggles it.
     */
    public int unvani_xeriteden_sec = 0;
    int Waypoint_1_active = 1, Waypoint_2_active = 0, Waypoint_3_active = 0, Waypoint_4_active = 0;
    /**
     * The last device fix reported by the map's my-location listener, used as the camera target in
     * list mode.
     */
    double SearchmyLocation_x = 0.0, SearchmyLocation_y = 0.0;
    /**
     * Each flag is 0 while its clear icon has the white tint. A clear sets it to 1 and applies the
     * radius tint, and UNVAN_ELAVE_ET sets it back to 0 when it reveals the row. The end flag goes
     * to 2 on repeated clears.
     */
    int img_way_point_clr_1 = 0, img_way_point_clr_2 = 0, img_way_point_clr_3 = 0, img_end_address_clr = 0;
    LinearLayout lin_way_point_address_1, lin_way_point_address_2, lin_way_point_address_3, lin_way_point_address_4;
    /**
     * Read from the "ADDRESS_CHANGE_TYPE" extra. It stays 0 when there are no extras, and
     * Bundle.getInt also gives 0 for a missing key, so 0 is the new-order flow.
     */
    public int ADDRESS_CHANGE_TYPE = 0;
    /**
     * Only reaches 1 in change mode, through a clear, an added row or a newly stored point.
     * WAY_POINT_CALCULATE sends the server update only when it is 1.
     */
    int CHANGED_TYPE = 0;
    /**
     * Obtained from getInstance, so the points outlive this screen and are shared with whatever
     * else reads the same instance.
     */
    NewOrderItemAddresses newOrderItemAddresses;

    Geocoder geocoder;
    private LocationManager locManager;
    List<Address> addresses;
    CountDownTimer countDownTimer;
    Menu menu;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_search_list);
        context = this;
        // A new handler replaces the static one each time the activity is created.
        httpHandler = new HttpHandler();
        jobj = new JSONObject();
        // Supplies the saved ad locations, past orders, home and work latitudes, and the phone
        // number used for the change-mode update.
        uDetails = UDetails.getInstance(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.axtar);
        getSupportActionBar().setElevation(0);

        // The layout must contain a SupportMapFragment with id map, or the cast or the getMapAsync
        // call fails here.
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Fetched before the branch below, because both the new-order clear and the
        // current-location point write into it.
        newOrderItemAddresses = NewOrderItemAddresses.getInstance();

        Bundle getBundle = this.getIntent().getExtras();
        if (getBundle != null) {
            ADDRESS_CHANGE_TYPE = getBundle.getInt("ADDRESS_CHANGE_TYPE");
        }


        img_clear_start_address = findViewById(R.id.img_clear_start_address);
        img_clear_end_address = findViewById(R.id.img_clear_end_address);

        img_way_point_clear_1 = findViewById(R.id.img_way_point_clear_1);
        img_way_point_clear_2 = findViewById(R.id.img_way_point_clear_2);
        img_way_point_clear_3 = findViewById(R.id.img_way_point_clear_3);

        search_list = findViewById(R.id.lst_search);
        lin_map = findViewById(R.id.lin_map);
        relat_list = findViewById(R.id.relat_list);
        txt_sifarish_et = findViewById(R.id.txt_sifarish_et);

        img_origin_pin = findViewById(R.id.img_origin_pin);
        img_way_point_pin_1 = findViewById(R.id.img_way_point_pin_1);
        img_way_point_pin_2 = findViewById(R.id.img_way_point_pin_2);
        img_way_point_pin_3 = findViewById(R.id.img_way_point_pin_3);
        img_end_address_pin = findViewById(R.id.img_end_address_pin);

        lin_way_point_address_1 = findViewById(R.id.lin_way_point_address_1);
        lin_way_point_address_2 = findViewById(R.id.lin_way_point_address_2);
        lin_way_point_address_3 = findViewById(R.id.lin_way_point_address_3);
        lin_way_point_address_4 = findViewById(R.id.lin_way_point_address_4);

        edit_way_point_address_name_0 = findViewById(R.id.edit_way_point_address_name_0);
        edit_way_point_address_name_1 = findViewById(R.id.edit_way_point_address_name_1);
        edit_way_point_address_name_2 = findViewById(R.id.edit_way_point_address_name_2);
        edit_way_point_address_name_3 = findViewById(R.id.edit_way_point_address_name_3);
        edit_way_point_address_name_4 = findViewById(R.id.edit_way_point_address_name_4);

        addTextWatcher(edit_way_point_address_name_0);
        addTextWatcher(edit_way_point_address_name_1);
        addTextWatcher(edit_way_point_address_name_2);
        addTextWatcher(edit_way_point_address_name_3);
        addTextWatcher(edit_way_point_address_name_4);

        View.OnClickListener pinClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                if (viewId == R.id.img_origin_pin) {
                    xeriteden_sec(img_origin_pin, 0);
                } else if (viewId == R.id.img_way_point_pin_1) {
                    xeriteden_sec(img_way_point_pin_1, 1);
                } else if (viewId == R.id.img_way_point_pin_2) {
                    xeriteden_sec(img_way_point_pin_2, 2);
                } else if (viewId == R.id.img_way_point_pin_3) {
                    xeriteden_sec(img_way_point_pin_3, 3);
                } else if (viewId == R.id.img_end_address_pin) {
                    xeriteden_sec(img_end_address_pin, 4);
                }
            }
        };

        // register the listener to buttons
        img_origin_pin.setOnClickListener(pinClickListener);
        img_way_point_pin_1.setOnClickListener(pinClickListener);
        img_way_point_pin_2.setOnClickListener(pinClickListener);
        img_way_point_pin_3.setOnClickListener(pinClickListener);
        img_end_address_pin.setOnClickListener(pinClickListener);


        // --------------- UNVANLARIN YERLERI TANIDILIR ---------------
        if (ADDRESS_CHANGE_TYPE == 0) {
            // Runs before any point is added, because the store is a shared instance that may
            // still hold points from an earlier visit to this screen.
            clearAllLocations();

            // When Mapp already has a current-location label, it becomes slot 0 with id 1 and
            // Mapp's coordinates, and focus moves to slot 1. Otherwise the start box takes focus
            // and slot 0 stays empty.
            if (Mapp.MY_CURRENT_LOCATION_ADDRESS_NAME.equals("")) {
                edit_way_point_address_name_0.requestFocus();
                SEARCHBOX = 0;

            } else {
                edit_way_point_address_name_0.setText(Mapp.MY_CURRENT_LOCATION_ADDRESS_NAME);
                addWayPoint(0, 1, Mapp.MY_CURRENT_LOCATION_ADDRESS_NAME, "", Mapp.myLocation_x, Mapp.myLocation_y);

                edit_way_point_address_name_1.requestFocus();
                SEARCHBOX = 1;
            }
            txt_sifarish_et.setText(R.string.tesdiqle);

        } else {
            // In change mode, utils.Order_index 1 to 5 picks box Order_index minus one, and that
            // box and its clear icon are disabled. For example, Order_index 3 disables box 2 and
            // img_way_point_clear_2. Its pin icon stays clickable.
            txt_sifarish_et.setText(R.string.deyishdir);
            if (utils.Order_index == 1) {
                edit_way_point_address_name_0.setEnabled(false);
                img_clear_start_address.setEnabled(false);
            }
            if (utils.Order_index == 2) {
                edit_way_point_address_name_1.setEnabled(false);
                img_way_point_clear_1.setEnabled(false);
            }
            if (utils.Order_index == 3) {
                edit_way_point_address_name_2.setEnabled(false);
                img_way_point_clear_2.setEnabled(false);
            }
            if (utils.Order_index == 4) {
                edit_way_point_address_name_3.setEnabled(false);
                img_way_point_clear_3.setEnabled(false);
            }
            if (utils.Order_index == 5) {
                edit_way_point_address_name_4.setEnabled(false);
                img_clear_end_address.setEnabled(false);
            }
        }

        txt_sifarish_et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs at least two stored points, such as a start and an end; with fewer the tap
                // does nothing.
                if (newOrderItemAddresses.getAddressList().size() > 1) {
                    WAY_POINT_CALCULATE();
                }
            }
        });

        // A fresh activity still has unvani_xeriteden_sec at its initial 0 here, so this always
        // shows the list and hides the map on creation.
        if (unvani_xeriteden_sec == 0) {
            search_list.setVisibility(View.VISIBLE);
            lin_map.setVisibility(View.GONE);
        } else {
            if (unvani_xeriteden_sec == 1) {
                search_list.setVisibility(View.GONE);
                lin_map.setVisibility(View.VISIBLE);
            }
        }

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull GoogleMap googleMap) {
                // Stored in the static field so the location listener and the camera-idle listener
                // can reach it.
                map = googleMap;
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // The listener recentres the camera on each new device fix, but only in list mode.
                map.setOnMyLocationChangeListener(myLocationChangeListener);
                locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                try {
                    UiSettings settings = googleMap.getUiSettings();
                    settings.setMyLocationButtonEnabled(true);

                    // The own-location layer needs a location permission; the camera-idle listener
                    // below is set without one too, so map picking works either way.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        map.setMyLocationEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Resolves the address under the map centre whenever the camera stops moving
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        mylat = map.getCameraPosition().target.latitude;
                        mylon = map.getCameraPosition().target.longitude;

                        // Every idle, including the one after the listener's camera animation,
                        // starts a new reverse-geocode task. The results only reach the boxes in
                        // map mode.
                        new LoadCordinateAddressName().execute(String.valueOf(mylat), String.valueOf((mylon)));
                    }
                });
            }
        });

        img_clear_start_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher, but afterTextChanged posts no search for
                // empty text.
                edit_way_point_address_name_0.setText("");
                edit_way_point_address_name_0.requestFocus();
                // A null adapter empties the visible list; rowItemsAddress keeps its rows.
                search_list.setAdapter(null);
                removeWayPoint(0);
            }
        });

        img_way_point_clear_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_list.setAdapter(null);
                edit_way_point_address_name_1.setText("");
                edit_way_point_address_name_1.requestFocus();
                removeWayPoint(1);
                // Only the first clear tints the icon; the tint stays until UNVAN_ELAVE_ET reveals
                // this row again and resets it to white.
                if (img_way_point_clr_1 == 0) {
                    img_way_point_clr_1 = 1;
                    img_way_point_clear_1.setColorFilter(ContextCompat.getColor(context, R.color.colorMapRadius), android.graphics.PorterDuff.Mode.MULTIPLY);
                }

                if (ADDRESS_CHANGE_TYPE == 1) {
                    CHANGED_TYPE = 1;
                }

            }
        });

        img_way_point_clear_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_list.setAdapter(null);
                edit_way_point_address_name_2.setText("");
                edit_way_point_address_name_2.requestFocus();
                removeWayPoint(2);
                if (img_way_point_clr_2 == 0) {
                    img_way_point_clr_2 = 1;
                    img_way_point_clear_2.setColorFilter(ContextCompat.getColor(context, R.color.colorMapRadius), android.graphics.PorterDuff.Mode.MULTIPLY);
                }
                if (ADDRESS_CHANGE_TYPE == 1) {
                    CHANGED_TYPE = 1;
                }
            }
        });

        img_way_point_clear_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_list.setAdapter(null);
                edit_way_point_address_name_3.setText("");
                edit_way_point_address_name_3.requestFocus();
                removeWayPoint(3);
                if (img_way_point_clr_3 == 0) {
                    img_way_point_clr_3 = 1;
                    img_way_point_clear_3.setColorFilter(ContextCompat.getColor(context, R.color.colorMapRadius), android.graphics.PorterDuff.Mode.MULTIPLY);
                }
                if (ADDRESS_CHANGE_TYPE == 1) {
                    CHANGED_TYPE = 1;
                }
            }
        });

        img_clear_end_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_list.setAdapter(null);
                edit_way_point_address_name_4.setText("");
                edit_way_point_address_name_4.requestFocus();
                if (ADDRESS_CHANGE_TYPE == 1) {
                    CHANGED_TYPE = 1;
                }

                // The slot is removed after the change flag is set, the reverse of the stop rows,
                // but both steps run on every tap.
                removeWayPoint(4);

                // The first clear tints the icon and sets the flag to 1; any later clear moves the
                // flag to 2 and leaves the tint.
                if (img_end_address_clr == 0) {
                    img_end_address_clr = 1;
                    img_clear_end_address.setColorFilter(ContextCompat.getColor(context, R.color.colorMapRadius), android.graphics.PorterDuff.Mode.MULTIPLY);
                } else {
                    img_end_address_clr = 2;
                }
            }
        });

        txt_map_tesdiqle = findViewById(R.id.txt_map_tesdiqle);
        txt_map_tesdiqle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes no pin and id 5, which matches no case. From map mode this switches back
                // to list mode and keeps the point the map already stored.
                xeriteden_sec(null, 5);
                txt_sifarish_et.setVisibility(View.VISIBLE);
            }
        });


        search_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change hides the confirm button; tapping a suggestion or
                // confirming on the map shows it again.
                txt_sifarish_et.setVisibility(View.GONE);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        search_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // SEARCHBOX, not the list row, picks the slot. The five cases are identical apart
                // from the slot number and the box they write.
                switch (SEARCHBOX) {
                    case 0:
                        try {
                            String selected_address = "";
                            // A city longer than three characters is added in parentheses. A
                            // search row with name "Mall" and city "Azərbaycan" (10 characters)
                            // becomes "Mall (Azərbaycan)". A saved-destination row has city "Az"
                            // (2 characters), so only its name is used.
                            if (rowItemsAddress.get(position).getcity().length() > 3) {
                                selected_address = rowItemsAddress.get(position).getname() + " (" + rowItemsAddress.get(position).getcity() + ")";
                            } else {
                                selected_address = rowItemsAddress.get(position).getname();
                            }

                            // Latitude and longitude arrive as strings, and a comma is turned into
                            // a dot first, so "40,5" parses as 40.5. If parsing fails, the
                            // exception is thrown before addWayPoint runs, so the slot keeps its
                            // old point.
                            addWayPoint(0, rowItemsAddress.get(position).getid(), selected_address, ".", Double.parseDouble(rowItemsAddress.get(position).getlatitude().replace(",", ".")), Double.parseDouble(rowItemsAddress.get(position).getlongitude().replace(",", ".")));
                            HideKeyboard();
                            // This setText fires the watcher, but the delayed check finds the box
                            // equal to the stored street for the slot and skips the search.
                            edit_way_point_address_name_0.setText(selected_address);
                            txt_sifarish_et.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;


                    case 1:
                        try {
                            String selected_address = "";
                            if (rowItemsAddress.get(position).getcity().length() > 3) {
                                selected_address = rowItemsAddress.get(position).getname() + " (" + rowItemsAddress.get(position).getcity() + ")";
                            } else {
                                selected_address = rowItemsAddress.get(position).getname();
                            }

                            addWayPoint(1, rowItemsAddress.get(position).getid(), selected_address, ".", Double.parseDouble(rowItemsAddress.get(position).getlatitude().replace(",", ".")), Double.parseDouble(rowItemsAddress.get(position).getlongitude().replace(",", ".")));
                            HideKeyboard();
                            edit_way_point_address_name_1.setText(selected_address);
                            txt_sifarish_et.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 2:
                        try {
                            String selected_address = "";
                            if (rowItemsAddress.get(position).getcity().length() > 3) {
                                selected_address = rowItemsAddress.get(position).getname() + " (" + rowItemsAddress.get(position).getcity() + ")";
                            } else {
                                selected_address = rowItemsAddress.get(position).getname();
                            }

                            addWayPoint(2, rowItemsAddress.get(position).getid(), selected_address, ".", Double.parseDouble(rowItemsAddress.get(position).getlatitude().replace(",", ".")), Double.parseDouble(rowItemsAddress.get(position).getlongitude().replace(",", ".")));
                            HideKeyboard();
                            edit_way_point_address_name_2.setText(selected_address);
                            txt_sifarish_et.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 3:
                        try {
                            String selected_address = "";
                            if (rowItemsAddress.get(position).getcity().length() > 3) {
                                selected_address = rowItemsAddress.get(position).getname() + " (" + rowItemsAddress.get(position).getcity() + ")";
                            } else {
                                selected_address = rowItemsAddress.get(position).getname();
                            }

                            addWayPoint(3, rowItemsAddress.get(position).getid(), selected_address, ".", Double.parseDouble(rowItemsAddress.get(position).getlatitude().replace(",", ".")), Double.parseDouble(rowItemsAddress.get(position).getlongitude().replace(",", ".")));
                            HideKeyboard();
                            edit_way_point_address_name_3.setText(selected_address);
                            txt_sifarish_et.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 4:
                        try {
                            String selected_address = "";
                            if (rowItemsAddress.get(position).getcity().length() > 3) {
                                selected_address = rowItemsAddress.get(position).getname() + " (" + rowItemsAddress.get(position).getcity() + ")";
                            } else {
                                selected_address = rowItemsAddress.get(position).getname();
                            }

                            addWayPoint(4, rowItemsAddress.get(position).getid(), selected_address, ".", Double.parseDouble(rowItemsAddress.get(position).getlatitude().replace(",", ".")), Double.parseDouble(rowItemsAddress.get(position).getlongitude().replace(",", ".")));
                            HideKeyboard();
                            edit_way_point_address_name_4.setText(selected_address);
                            txt_sifarish_et.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // The list is hidden after any tap, even when the case above caught an exception.
                search_list.setVisibility(View.GONE);

            }
        });

        // Fills the list with ad locations and past destinations before the user types anything.
        LOAD_END_DESTINATIONS();
    }


    /**
     * Reveals the next hidden row among stops 2, 3 and the end, in that order, then resets its
     * clear tint and focuses it. It does nothing while exactly one point is stored; with zero
     * points it still runs. For example, with row 2 hidden, it shows row 2 and sets SEARCHBOX to
     * 2. Once all three rows are visible, only the pin reset and the change flag take effect.
     */
    public void UNVAN_ELAVE_ET() {
        if (newOrderItemAddresses.getAddressList().size() == 1) {
            return;
        }
        // The change flag is set before the row checks, so it is set even when no row is left to
        // reveal.
        if (ADDRESS_CHANGE_TYPE == 1) {
            CHANGED_TYPE = 1;
        }
        // All pins go back to the plain icon, the same reset that xeriteden_sec does.
        img_origin_pin.setImageResource(R.mipmap.searchpin);
        img_way_point_pin_1.setImageResource(R.mipmap.searchpin);
        img_way_point_pin_2.setImageResource(R.mipmap.searchpin);
        img_way_point_pin_3.setImageResource(R.mipmap.searchpin);
        img_end_address_pin.setImageResource(R.mipmap.searchpin);


        if (lin_way_point_address_2.getVisibility() == View.GONE) {
            lin_way_point_address_2.setVisibility(View.VISIBLE);
            img_way_point_clr_2 = 0;
            img_way_point_clear_2.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite), android.graphics.PorterDuff.Mode.MULTIPLY);

            Waypoint_2_active = 1;
            SEARCHBOX = 2;
            edit_way_point_address_name_2.requestFocus();
        } else {
            if (lin_way_point_address_3.getVisibility() == View.GONE) {
                lin_way_point_address_3.setVisibility(View.VISIBLE);
                img_way_point_clr_3 = 0;
                img_way_point_clear_3.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite), android.graphics.PorterDuff.Mode.MULTIPLY);

                Waypoint_3_active = 1;
                SEARCHBOX = 3;
                edit_way_point_address_name_3.requestFocus();
            } else {
                if (lin_way_point_address_4.getVisibility() == View.GONE) {
                    lin_way_point_address_4.setVisibility(View.VISIBLE);
                    img_end_address_clr = 0;
                    img_clear_end_address.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite), android.graphics.PorterDuff.Mode.MULTIPLY);

                    Waypoint_4_active = 1;
                    SEARCHBOX = 4;
                    edit_way_point_address_name_4.requestFocus();
                }
            }
        }
    }

    /**
     * Does nothing when no view has focus, and ignores any exception from the input method
     * service.
     */
    public void HideKeyboard() {

        try {
            if (this.getCurrentFocus() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The box that most recently gained focus. The delayed checker reads it to compare the box's
     * text with the stored point.
     */
    private EditText selectedEditText;

    //  ----------------------------- TEXTIN ICINDEKI YAZIYI TAKIP EDEN ADDANLAR --------------------------------
    private void addTextWatcher(EditText editText) {
        // The box is identified by its resource entry name, so the layout ids must keep these
        // exact names, or SEARCHBOX is not updated. In map mode, TYPE_NULL blocks typing so the
        // box only shows the geocoded label.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    selectedEditText = editText;
                    Log.d("o-selected_edittext = ", getResources().getResourceEntryName(editText.getId()));

                    if (getResources().getResourceEntryName(editText.getId()).equals("edit_way_point_address_name_0")) {
                        SEARCHBOX = 0;

                        if (unvani_xeriteden_sec == 1) {
                            edit_way_point_address_name_0.setInputType(InputType.TYPE_NULL);
                        } else {
                            edit_way_point_address_name_0.setHint(R.string.edit_way_point_address_name_0);
                            edit_way_point_address_name_0.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                    }

                    if (getResources().getResourceEntryName(editText.getId()).equals("edit_way_point_address_name_1")) {
                        SEARCHBOX = 1;
                        if (unvani_xeriteden_sec == 1) {
                            edit_way_point_address_name_1.setInputType(InputType.TYPE_NULL);
                        } else {
                            edit_way_point_address_name_1.setHint(R.string.novbeti_unvan);
                            edit_way_point_address_name_1.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                    }
                    if (getResources().getResourceEntryName(editText.getId()).equals("edit_way_point_address_name_2")) {
                        SEARCHBOX = 2;
                        if (unvani_xeriteden_sec == 1) {
                            edit_way_point_address_name_2.setInputType(InputType.TYPE_NULL);
                        } else {
                            edit_way_point_address_name_2.setHint(R.string.novbeti_unvan);
                            edit_way_point_address_name_2.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                    }
                    if (getResources().getResourceEntryName(editText.getId()).equals("edit_way_point_address_name_3")) {
                        SEARCHBOX = 3;
                        if (unvani_xeriteden_sec == 1) {
                            edit_way_point_address_name_3.setInputType(InputType.TYPE_NULL);
                        } else {
                            edit_way_point_address_name_3.setHint(R.string.novbeti_unvan);
                            edit_way_point_address_name_3.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                    }
                    if (getResources().getResourceEntryName(editText.getId()).equals("edit_way_point_address_name_4")) {
                        SEARCHBOX = 4;
                        if (unvani_xeriteden_sec == 1) {
                            edit_way_point_address_name_4.setInputType(InputType.TYPE_NULL);
                        } else {
                            edit_way_point_address_name_4.setHint(R.string.son_unvan);
                            edit_way_point_address_name_4.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                    }
                }
            }
        });
        // The watcher only schedules the delayed check; the search itself runs later on the
        // handler.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d("o-edited_edittext", getResources().getResourceEntryName(editText.getId()));

                // Empty text, from a clear button or from xeriteden_sec, schedules nothing.
                if (editable.length() > 0) {
                    last_text_edit = System.currentTimeMillis();
                    // Every non-empty edit posts another delayed check, including edits made by
                    // setText when a suggestion or map address is filled in; the check skips those.
                    handler.postDelayed(input_finish_checker, delay);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * The typing pause in milliseconds. The checker runs this long after each non-empty edit.
     */
    long delay = 500;
    long last_text_edit = 0;
    /**
     * Created while the activity is constructed on the main thread, so the posted checks run on
     * the main thread and can touch the views.
     */
    Handler handler = new Handler();

    // Starts the address search after the typing delay has passed
    private Runnable input_finish_checker = new Runnable() {
        public void run() {
            // With delay 500 the test reduces to now > last_text_edit, which holds on nearly every
            // run, so each posted check searches; callbacks are never removed, so a burst of
            // keystrokes can queue several searches. A box that shows the address already chosen
            // for its slot (a tapped suggestion or a map pick) is not searched.
            NewOrderItemAddresses chosen = newOrderItemAddresses.getByPosition(SEARCHBOX);
            // The slot comes from SEARCHBOX at run time, 500 ms after the edit, and the text comes
            // from the last focused box. Normally both point at the box that was just edited.
            if (chosen != null && selectedEditText != null && chosen.getStreet().equals(selectedEditText.getText().toString())) {
                return;
            }
            if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
                Log.d("typing", "end");
                SearchTypedAddress();
            }
        }
    };

    /**
     * Only the box for the active slot is searched, and only when it holds at least four
     * characters. For example, "Bak" sends nothing and "Baku" sends a request.
     */
    public void SearchTypedAddress() {
        switch (SEARCHBOX) {
            case 0:
                if (edit_way_point_address_name_0.getText().length() >= 4) {
                    // The text is URL-encoded, a space as %20.
                    new LoadSearchAddress().execute(utils.API_URL + "address/search?text=" + Uri.encode(edit_way_point_address_name_0.getText().toString()));
                }
                break;

            case 1:
                if (edit_way_point_address_name_1.getText().length() >= 4) {
                    new LoadSearchAddress().execute(utils.API_URL + "address/search?text=" + Uri.encode(edit_way_point_address_name_1.getText().toString()));
                }
                break;

            case 2:
                if (edit_way_point_address_name_2.getText().length() >= 4) {
                    new LoadSearchAddress().execute(utils.API_URL + "address/search?text=" + Uri.encode(edit_way_point_address_name_2.getText().toString()));
                }
                break;

            case 3:
                if (edit_way_point_address_name_3.getText().length() >= 4) {
                    new LoadSearchAddress().execute(utils.API_URL + "address/search?text=" + Uri.encode(edit_way_point_address_name_3.getText().toString()));
                }
                break;

            case 4:
                if (edit_way_point_address_name_4.getText().length() >= 4) {
                    new LoadSearchAddress().execute(utils.API_URL + "address/search?text=" + Uri.encode(edit_way_point_address_name_4.getText().toString()));
                }
                break;
        }
    }


    /**
     * Toggles between list mode and map mode. Entering map mode sets the flag before the focus
     * request, so the focus listener sees mode 1 and blocks typing. The chosen box is then emptied
     * and its slot removed, and the next camera idle fills it.
     */
    private void xeriteden_sec(ImageView origin_pin, int id) {
        try {
            if (this.getCurrentFocus() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
        // All pins are reset first, so at most the tapped pin shows the highlighted icon
        // afterwards.
        img_origin_pin.setImageResource(R.mipmap.searchpin);
        img_way_point_pin_1.setImageResource(R.mipmap.searchpin);
        img_way_point_pin_2.setImageResource(R.mipmap.searchpin);
        img_way_point_pin_3.setImageResource(R.mipmap.searchpin);
        img_end_address_pin.setImageResource(R.mipmap.searchpin);
        if (unvani_xeriteden_sec == 0) {
            unvani_xeriteden_sec = 1;
            relat_list.setVisibility(View.GONE);
            lin_map.setVisibility(View.VISIBLE);
            if (origin_pin != null) {
                origin_pin.setImageResource(R.mipmap.searchicon);
            }
            // id 5 from the map confirm button matches none of these cases, so no box is cleared
            // on that path.
            switch (id) {
                case 0:
                    edit_way_point_address_name_0.requestFocus();
                    edit_way_point_address_name_0.setText("");
                    removeWayPoint(0);
                    break;

                case 1:
                    edit_way_point_address_name_1.requestFocus();
                    edit_way_point_address_name_1.setText("");
                    removeWayPoint(1);
                    break;

                case 2:
                    edit_way_point_address_name_2.requestFocus();
                    edit_way_point_address_name_2.setText("");
                    removeWayPoint(2);
                    break;

                case 3:
                    edit_way_point_address_name_3.requestFocus();
                    edit_way_point_address_name_3.setText("");
                    removeWayPoint(3);
                    break;

                case 4:
                    edit_way_point_address_name_4.requestFocus();
                    edit_way_point_address_name_4.setText("");
                    removeWayPoint(4);
                    break;
            }

        } else {
            // In map mode, any pin tap returns to list mode whatever its id; the map-chosen point
            // stays stored.
            unvani_xeriteden_sec = 0;
            relat_list.setVisibility(View.VISIBLE);
            lin_map.setVisibility(View.GONE);
            if (origin_pin != null) {
                origin_pin.setImageResource(R.mipmap.searchpin);
            }


            // Only the start box gets its hint back here. Every box regains text input and white
            // text, which undoes the TYPE_NULL set while in map mode.
            edit_way_point_address_name_0.setHint(R.string.edit_way_point_address_name_0);
            edit_way_point_address_name_0.setInputType(InputType.TYPE_CLASS_TEXT);
            edit_way_point_address_name_0.setTextColor(Color.parseColor("#FFFFFFFF"));

            edit_way_point_address_name_1.setInputType(InputType.TYPE_CLASS_TEXT);
            edit_way_point_address_name_1.setTextColor(Color.parseColor("#FFFFFFFF"));

            edit_way_point_address_name_2.setInputType(InputType.TYPE_CLASS_TEXT);
            edit_way_point_address_name_2.setTextColor(Color.parseColor("#FFFFFFFF"));

            edit_way_point_address_name_3.setInputType(InputType.TYPE_CLASS_TEXT);
            edit_way_point_address_name_3.setTextColor(Color.parseColor("#FFFFFFFF"));

            edit_way_point_address_name_4.setInputType(InputType.TYPE_CLASS_TEXT);
            edit_way_point_address_name_4.setTextColor(Color.parseColor("#FFFFFFFF"));
        }
    }

    /**
     * The inflated menu provides the add_new_address item that onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.mapsearchview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored, and the method returns false whichever item was
        // chosen.
        super.onOptionsItemSelected(item);

        // The home arrow finishes the screen through back navigation, without setting a result.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }

        if (item.getItemId() == R.id.add_new_address) {
            UNVAN_ELAVE_ET();
        }

        return false;
    }


    /**
     * Also registered through getMapAsync(this), but the setup lives in the anonymous callback
     * instead.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

    }

    // ---------- UPDATE WAYPOINTS ----------
    private void addWayPoint(int type, int id, String street, String street_num, double lat, double lng) {
        // The slot index (0 start, 1 to 3 stops, 4 end) is what WAY_POINT_CALCULATE later sorts
        // on. In change mode a new point is a change to send.
        if (ADDRESS_CHANGE_TYPE == 1) {
            CHANGED_TYPE = 1;
        }
        // The slot is removed before addAddress, so refilling a slot goes through the same removal
        // a clear button uses.
        removeWayPoint(type);
        newOrderItemAddresses.addAddress(type, id, street, street_num, lat, lng);
    }

    private void removeWayPoint(int id) {
        newOrderItemAddresses.removeByPosition(id);
    }

    private void clearAllLocations() {
        newOrderItemAddresses.clearAddressList();
    }

    /**
     * Requires more than one point. After that, the order depends only on the sort and the branch
     * depends only on ADDRESS_CHANGE_TYPE.
     */
    public void WAY_POINT_CALCULATE() {
        if (newOrderItemAddresses.getAddressList().size() <= 1) {
            return;
        }
        // Reset first, so a caller never reads a route left over from an earlier call while this
        // one builds the array.
        utils.all_way_points = "";

        JSONArray jAarray = new JSONArray();

        List<NewOrderItemAddresses> allValues = newOrderItemAddresses.getAddressList();
        // Collections.sort needs NewOrderItemAddresses to implement Comparable; the existing code
        // relies on that ordering by slot.
        Collections.sort(newOrderItemAddresses.getAddressList());

        for (int i = 0; i < allValues.size(); i++) {
            NewOrderItemAddresses item = allValues.get(i);

            // Each point becomes an object with its id, its street label as "name", coordinates as
            // "lat" and "lng", and fixed "type", "price", "will_pay" and "street" values.
            JSONObject jo = new JSONObject();
            try {
                jo.put("id", item.getId());
                jo.put("name", item.getStreet());
                jo.put("type", "1");
                jo.put("lat", item.getLatitude());
                jo.put("lng", item.getLongitude());
                jo.put("price", "");
                jo.put("will_pay", "0");
                jo.put("street", "");

                jAarray.put(jo);
                Log.d("o-waypoint", item.getStreet());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("o-waypoint==", String.valueOf(newOrderItemAddresses.getByPosition(0)));


        // This string is the only way the points reach the caller, because the result Intent below
        // carries no extras.
        utils.all_way_points = jAarray.toString();
        // A new order hands the points back to the caller through RESULT_OK; in change mode the
        // server is updated only when a clear, an added stop or a newly chosen point marked
        // CHANGED_TYPE, otherwise the screen stays open.
        if (ADDRESS_CHANGE_TYPE == 0) {
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            if (CHANGED_TYPE == 1) {
                // The task gets "update", the user's phone number and the JSON string. finish runs
                // at once without waiting for the task to complete.
                new UpdateSifarishBackTask(context).execute("update", uDetails.getUPhone(), utils.all_way_points);
                finish();
            }
        }
        Log.d("o-way_points jAarray", jAarray.toString());
    }

    /**
     * Fetches search suggestions from the given URL on a background thread and rebuilds the list
     * from the JSON "results" array on the main thread.
     */
    private class LoadSearchAddress extends AsyncTask<String, String, String> {

        String resultedData = null;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Stored in a field so the last requested URL is kept. A failed request leaves
                // resultedData null, and the null goes to onPostExecute.
                search_url = params[0];
                resultedData = httpHandler.getJSON(search_url);

            } catch (Exception e) {
            }
            return resultedData;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A null or malformed response throws here and is logged by the catch below.
                JSONObject jobj = new JSONObject(result);

                // A response with status "false" returns early and leaves the previous adapter in
                // place, with the rows it was built on; so does a failed request.
                if (jobj.optString("status").equals("false")) {
                    return;
                }

                // When "results" is missing, optJSONArray returns null and the length call throws
                // into the same catch.
                JSONArray results = jobj.optJSONArray("results");

                // An empty array clears the list but leaves rowItemsAddress holding the previous
                // rows.
                if (results.length() == 0) {
                    search_list.setAdapter(null);
                } else {
                    // Both the list panel and the list are shown, because a tapped suggestion or
                    // map mode may have hidden them.
                    relat_list.setVisibility(View.VISIBLE);
                    search_list.setVisibility(View.VISIBLE);
                    rowItemsAddress = new ArrayList<>();
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject c = results.getJSONObject(i);
                        int id = c.optInt("id");
                        String name = c.optString("name");
                        String street = c.optString("street");
                        String lat = c.optString("latitude");
                        String lng = c.optString("longitude");

                        // Every search row gets this city and type "1". getView then draws the
                        // location icon, and the item click appends the city in parentheses.
                        String city = "Azərbaycan";
                        String home = "";
                        SearchRowItemAddress item = new SearchRowItemAddress(id, "1", name, street, city, home, lat, lng);
                        rowItemsAddress.add(item);
                    }
                    // The layout id passed here is stored by ArrayAdapter, but getView inflates
                    // taxi_search_list_item itself.
                    CustomListAdapterAddress adapter = new CustomListAdapterAddress(Search_address.this, R.layout.taxi_search_list_item, rowItemsAddress);

                    search_list.setAdapter(adapter);
                }

                Log.d("o-Search Address JSON", result);

            } catch (Exception e) {
                Log.d("o-Search Address exception", e.toString());
            }
        }
    }


    /**
     * Turns the camera-centre coordinates into an address label and, in map mode, stores it as the
     * active slot's point.
     */
    public class LoadCordinateAddressName extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
        }


        String resultedData = null;

        @Override
        protected String doInBackground(String... params) {
            try {

                // The coordinates come from String.valueOf(double), so the latitude 40.5 is sent
                // as "40.5".
                String url = utils.GEOCODING_URL + "geocoding.php?latitude=" + params[0] + "&longitude=" + params[1] + "&token=YOUR_GEOCODING_TOKEN";
                resultedData = httpHandler.getJSON(url);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return resultedData;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Parses the field rather than the parameter; both hold the same string, because
                // doInBackground returns the field.
                JSONObject jobj = new JSONObject(resultedData);

                // A "success" value of "false" stops here and leaves the boxes and the stored
                // points as they were.
                if (jobj.optString("success").equals("false")) {
                    return;
                }

                // A missing "data" object throws and is caught below, so the label is not updated.
                JSONObject object = jobj.getJSONObject("data");

                // For example, name "A" and street_name "B" give "A,  B", with two spaces after
                // the comma.
                MY_CURRENT_LOCATION_ADDRESS_NAME = object.optString("name") + ",  " + object.optString("street_name");

                // In map mode only, the active slot gets the label, an id one higher than the slot
                // (slot 2 gets id 3) and the centre coordinates from the last idle.
                if (unvani_xeriteden_sec == 1) {
                    if (SEARCHBOX == 0) {
                        edit_way_point_address_name_0.setText(MY_CURRENT_LOCATION_ADDRESS_NAME);
                        addWayPoint(0, 1, MY_CURRENT_LOCATION_ADDRESS_NAME, "", mylat, mylon);
                    } else if (SEARCHBOX == 1) {
                        edit_way_point_address_name_1.setText(MY_CURRENT_LOCATION_ADDRESS_NAME);
                        addWayPoint(1, 2, MY_CURRENT_LOCATION_ADDRESS_NAME, "", mylat, mylon);
                    } else if (SEARCHBOX == 2) {
                        edit_way_point_address_name_2.setText(MY_CURRENT_LOCATION_ADDRESS_NAME);
                        addWayPoint(2, 3, MY_CURRENT_LOCATION_ADDRESS_NAME, "", mylat, mylon);
                    } else if (SEARCHBOX == 3) {
                        edit_way_point_address_name_3.setText(MY_CURRENT_LOCATION_ADDRESS_NAME);
                        addWayPoint(3, 4, MY_CURRENT_LOCATION_ADDRESS_NAME, "", mylat, mylon);
                    } else if (SEARCHBOX == 4) {
                        edit_way_point_address_name_4.setText(MY_CURRENT_LOCATION_ADDRESS_NAME);
                        addWayPoint(4, 5, MY_CURRENT_LOCATION_ADDRESS_NAME, "", mylat, mylon);
                    }
                }


                Log.d("o-LoadAddressName", MY_CURRENT_LOCATION_ADDRESS_NAME);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Every device fix is saved. The map gestures and controls are restricted, and in list mode
     * the camera follows the fix.
     */
    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {
            LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
            if (map != null) {
                SearchmyLocation_x = loc.latitude;
                SearchmyLocation_y = loc.longitude;

                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.getUiSettings().setRotateGesturesEnabled(false);
                map.getUiSettings().setTiltGesturesEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setCompassEnabled(false);

                // In map mode the camera is left alone, so a new fix does not pull the map away
                // from the spot the user is choosing.
                if (unvani_xeriteden_sec != 1) {
                    try {
                        LatLng latLng = new LatLng(SearchmyLocation_x, SearchmyLocation_y);

                        // Zoom 16, north up, tilted 30 degrees. The idle after this animation also
                        // triggers a reverse geocode.
                        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16).bearing(0).tilt(30).build();
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    } catch (Exception e) {
                    }
                }
            }
        }
    };


    /**
     * Builds the initial list from the user details: ad locations first, then destinations of past
     * orders. The adapter is set only if the whole build succeeds, because any exception jumps
     * straight to the catch.
     */
    public void LOAD_END_DESTINATIONS() {
        try {
            rowItemsAddress = new ArrayList<>();
            // The key must be present and not JSON null before optJSONArray is read.
            if ((uDetails.getUDetailsJsonObject().has("adLocations")) && (!uDetails.getUDetailsJsonObject().isNull("adLocations"))) {
                JSONArray ads = uDetails.getUDetailsJsonObject().optJSONArray("adLocations");
                Log.d("o-Advert", String.valueOf(ads));
                for (int i = 0; i < ads.length(); i++) {
                    JSONObject c = ads.getJSONObject(i);
                    String name = c.optString("name");
                    // A missing or non-numeric lat or lng throws and aborts the whole list build.
                    double lat = c.getDouble("lat");
                    double lng = c.getDouble("lng");
                    String type = c.optString("type");

                    // An ad row keeps the type from the data, so "advert" gets the verified icon
                    // in getView. City "Az" keeps the item click from appending it.
                    SearchRowItemAddress item = new SearchRowItemAddress(0, type, name, "", "Az", "", String.valueOf(lat), String.valueOf(lng));
                    rowItemsAddress.add(item);
                }
            }

            if ((uDetails.getUDetailsJsonObject().has("customer_orders")) && (!uDetails.getUDetailsJsonObject().isNull("customer_orders"))) {
                JSONArray customer_orders = uDetails.getUDetailsJsonObject().optJSONArray("customer_orders");

                for (int i = 0; i < customer_orders.length(); i++) {
                    JSONObject c = customer_orders.getJSONObject(i);
                    // An order without a "destination" array makes the length call below throw,
                    // which aborts the list build.
                    JSONArray _destinations = c.optJSONArray("destination");

                    for (int k = 0; k < _destinations.length(); k++) {
                        JSONObject _d = _destinations.getJSONObject(k);

                        String des_name = _d.optString("name");
                        double lat = _d.getDouble("lat");
                        double lng = _d.getDouble("lng");

                        // Destinations whose latitude exactly equals the saved work or home
                        // latitude are left out.
                        if ((lat != uDetails.getIshAddressLatitude()) && (lat != uDetails.getEvAddressLatitude())) {

                            boolean contains = false;
                            // Duplicates are found by comparing latitude strings alone. Two orders
                            // ending at latitude 40.5 give one row, even if their longitudes
                            // differ.
                            for (int j = 0; j < rowItemsAddress.size(); j++) {
                                if (rowItemsAddress.get(j).getlatitude().equals(String.valueOf(lat))) {
                                    contains = true;
                                    break;
                                }
                            }
                            if (!contains) {
                                SearchRowItemAddress item = new SearchRowItemAddress(0, "", des_name, "", "Az", "", String.valueOf(lat), String.valueOf(lng));
                                rowItemsAddress.add(item);
                            }

                        }
                    }
                }
            }

            // The last_destinations_list_item id is passed, but getView inflates
            // taxi_search_list_item for every row.
            CustomListAdapterAddress Advert_Destination_ListAdapter = new CustomListAdapterAddress(context, R.layout.last_destinations_list_item, rowItemsAddress);
            search_list.setAdapter(Advert_Destination_ListAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one row layout for all items and picks the icon and text split from each item's type
     * string.
     */
    public class CustomListAdapterAddress extends ArrayAdapter<SearchRowItemAddress> {

        public CustomListAdapterAddress(Context context, int resourceId, List<SearchRowItemAddress> item_s) {
            super(context, resourceId, item_s);
            // Overwrites the activity's context field with the one passed in; both callers pass
            // the activity.
            Search_address.this.context = context;
        }

        /**
         * Paired with getItemViewType: positions share a view type only when they match modulo
         * 1000, so a recycled row comes from the same position or one exactly 1000 away.
         */
        @Override
        public int getViewTypeCount() {
            return 1000;
        }

        /**
         * Returns 0 to 999, which stays below getViewTypeCount as ListView requires.
         */
        @Override
        public int getItemViewType(int position) {
            return position % 1000;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.taxi_search_list_item, null);

                holder = new ViewHolder();

                holder.txt_dest_address = convertView.findViewById(R.id.txt_dest_address);
                holder.txt_dest_address_description = convertView.findViewById(R.id.txt_dest_address_description);
                holder.img_pin = convertView.findViewById(R.id.img_pin);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                // The type is read through getItem and the text from rowItemsAddress. Both reach
                // the same list, because each adapter here is built on the current
                // rowItemsAddress. Types other than "", "advert" and "1" leave the row as it was
                // inflated.
                if (getItem(position).gettype().equals("") || getItem(position).gettype().equals("advert")) {
                    holder.txt_dest_address.setText(rowItemsAddress.get(position).getname());

                    if (getItem(position).gettype().equals("advert")) {
                        holder.img_pin.setImageResource(R.drawable.round_verified_24);
                        holder.img_pin.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
                    } else {
                        holder.img_pin.setImageResource(R.drawable.outline_history_black_24);
                        holder.img_pin.setColorFilter(context.getResources().getColor(R.color.colorBlackLight));
                    }

                    // ------------ tekde gelen adresleri bolur  -----------
                    try {
                        // Splits names of the form "Title (Detail)". For example, "Mall (North)"
                        // shows "Mall " as the title and "North" as the description. Without a ")"
                        // the description is the whole name, and without a "(" the description is
                        // hidden.
                        int openingParenthesisIndex = rowItemsAddress.get(position).getname().indexOf("(");
                        int closingParenthesisIndex = rowItemsAddress.get(position).getname().indexOf(")");
                        if (openingParenthesisIndex != -1) {
                            if (openingParenthesisIndex != -1) {
                                String firstPart = rowItemsAddress.get(position).getname().substring(0, openingParenthesisIndex);
                                holder.txt_dest_address.setText(firstPart);
                            }
                            if (openingParenthesisIndex != -1 && closingParenthesisIndex != -1) {
                                holder.txt_dest_address_description.setText(rowItemsAddress.get(position).getname().substring(openingParenthesisIndex + 1, closingParenthesisIndex));
                            } else {
                                holder.txt_dest_address_description.setText(rowItemsAddress.get(position).getname());
                            }
                            holder.txt_dest_address_description.setVisibility(View.VISIBLE);
                        } else {
                            holder.txt_dest_address_description.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Search rows get the location icon. Their description is the city, two spaces
                    // and the home value, and it is hidden when the city is under four characters.
                    if (getItem(position).gettype().equals("1")) {
                        holder.img_pin.setImageResource(R.drawable.round_location_on_24);
                        if (rowItemsAddress.get(position).getcity().length() < 4) {
                            holder.txt_dest_address_description.setVisibility(View.GONE);
                        }
                        holder.txt_dest_address_description.setText(rowItemsAddress.get(position).getcity() + "  " + rowItemsAddress.get(position).gethome());
                        holder.txt_dest_address.setText(rowItemsAddress.get(position).getname());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

            return convertView;
        }


        /**
         * Holds the views found once when a row is inflated, so recycled rows skip the
         * findViewById calls.
         */
        private class ViewHolder {
            TextView txt_dest_address;
            TextView txt_dest_address_description;
            ImageView img_pin;
            int type;
        }
    }

}
