/*
 * Screen where the user picks an address for one of two slots on the shared UDetails, either from
 * a text search list or by moving the map. The static ish_ev chooses the slot: 0 writes the Ev
 * setters, 1 the Ish setters, and any other value writes neither, though the save still runs.
 * Typing starts LoadSearchAddress, which fetches matches through HttpHandler.getJSON and fills the
 * list; tapping a row stores that row. Each camera stop starts LoadCordinateAddressName, which
 * reverse-geocodes the camera target into fields that the confirm button stores. Both paths then
 * start MyDetailsBackTask with "register", return RESULT_OK and finish.
 */
package beep.az.client.db_Address_update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import beep.az.client.Details.UDetails;
import beep.az.client.Mapp.SearchRowItemAddress;
import beep.az.client.MyPage.MyDetailsBackTask;
import beep.az.client.R;
import beep.az.client.User_DB.HttpHandler;
import beep.az.client.utils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAddresses extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Set in onCreate from UDetails.getInstance; both pick paths write the chosen name and
     * coordinates here before the save task starts.
     */
    public static UDetails uDetails;
    /**
     * Not assigned in this class, so it must already hold 0 or 1 when a pick is made.
     */
    public static int ish_ev;
    /**
     * Name from the latest successful reverse lookup, in the form "name,  street" with two spaces,
     * and also shown in txt_marker_unvanname.
     */
    public String MY_CURRENT_LOCATION_ADDRESS_NAME;
    public int unvani_xeriteden_sec = 1;
    SupportMapFragment mapFragment;
    TextView txt_sade_axtar, txt_xerite, txt_map_tesdiq;
    EditText edit_search_address;
    LinearLayout lin_axtar_edit, lin_map, lin_list;
    List<Address> addresses;
    Geocoder geocoder;
    List<SearchRowItemAddress> rowItemsAddress;
    ListView lst_search;
    HttpHandler httpHandler;
    String currentUrl;
    static JSONObject jobj;
    /**
     * Name the confirm button saves, kept together with _mylat and _mylon. Until the first lookup
     * succeeds it is null and both coordinates are 0, so confirming that early stores a null name
     * at 0, 0.
     */
    String _MY_CURRENT_LOCATION_ADDRESS_NAME;
    public static GoogleMap map;
    Context context;
    double SearchmyLocation_x = 0;
    double SearchmyLocation_y = 0;
    double _mylat = 0;
    double _mylon = 0;
    TextView txt_marker_unvanname, txt_unvani_xeriteden_tap, txt_unvani_elave_et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_addresses);
        context = this;
        uDetails = UDetails.getInstance(this);
        httpHandler = new HttpHandler();
        jobj = new JSONObject();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.unvanlar);
        getSupportActionBar().setElevation(0);


        txt_marker_unvanname = findViewById(R.id.txt_marker_unvanname);


        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The activity's own onMapReady is empty; the map is actually set up by the callback
        // registered further down.
        mapFragment.getMapAsync(this);

        lin_axtar_edit = findViewById(R.id.lin_axtar_edit);
        lin_map = findViewById(R.id.lin_map);
        lin_list = findViewById(R.id.lin_list);
        txt_sade_axtar = findViewById(R.id.txt_sade_axtar);
        txt_xerite = findViewById(R.id.txt_xerite_axtar);
        txt_map_tesdiq = findViewById(R.id.txt_map_tesdiq);
        edit_search_address = findViewById(R.id.edit_search_address);
        lst_search = findViewById(R.id.lst_search);


        txt_map_tesdiq.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Stores the name and coordinates of the last resolved camera stop. If the latest
                // stop's lookup has not returned yet, both still belong to the previous one.
                if (ish_ev == 0) {
                    uDetails.setEvAddressName(_MY_CURRENT_LOCATION_ADDRESS_NAME);
                    uDetails.setEvAddressLatitude(_mylat);
                    uDetails.setEvAddressLongitude(_mylon);
                } else if (ish_ev == 1) {
                    uDetails.setIshAddressName(_MY_CURRENT_LOCATION_ADDRESS_NAME);
                    uDetails.setIshAddressLatitude(_mylat);
                    uDetails.setIshAddressLongitude(_mylon);
                }


                // The uDetails setters run first, so the task is started only after the chosen
                // values are in place.
                MyDetailsBackTask tsk = new MyDetailsBackTask(context);
                tsk.execute("register");


                Intent intent = new Intent();
                // The result intent carries no extras; the chosen address is kept only in
                // uDetails.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Hides the keyboard if a view already has focus; any failure is ignored.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {

        }
        // List mode: search_type becomes 0, the list and search field are shown, the map is
        // hidden, and the active tab is drawn bold and yellow.
        txt_sade_axtar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txt_xerite.setTypeface(null, Typeface.NORMAL);
                txt_sade_axtar.setTypeface(null, Typeface.BOLD);
                txt_sade_axtar.setTextColor(Color.parseColor("#FFC800"));
                txt_xerite.setTextColor(Color.parseColor("#FFFFFF"));
                search_type = 0;
                lst_search.setVisibility(View.VISIBLE);
                edit_search_address.setVisibility(View.VISIBLE);
                lin_map.setVisibility(View.GONE);


            }
        });
        // Map mode: search_type becomes 1, the list and field are hidden, and the keyboard is
        // closed so it does not cover the map.
        txt_xerite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txt_sade_axtar.setTextColor(Color.parseColor("#FFFFFF"));
                txt_xerite.setTextColor(Color.parseColor("#FFC800"));
                txt_xerite.setTypeface(null, Typeface.BOLD);
                txt_sade_axtar.setTypeface(null, Typeface.NORMAL);
                search_type = 1;
                lst_search.setVisibility(View.GONE);
                edit_search_address.setVisibility(View.GONE);
                lin_map.setVisibility(View.VISIBLE);
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit_search_address.getWindowToken(), 0);
                } catch (Exception ex) {
                }
            }
        });

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Kept in the static map field, which the camera idle listener reads for the
                // current target.
                map = googleMap;
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                try {
                    map.getUiSettings().setMyLocationButtonEnabled(true);

                    // The own-location layer needs a location permission; the camera idle listener
                    // and the initial camera move below are set up without one too.
                    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        map.setMyLocationEnabled(true);
                    }
                } catch (Exception ex) {

                }

                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Copies the last resolved name before the new lookup starts.
                        // LoadCordinateAddressName overwrites it, and the coordinates with it, when
                        // the new lookup succeeds, so the two stored always belong together.
                        _MY_CURRENT_LOCATION_ADDRESS_NAME = MY_CURRENT_LOCATION_ADDRESS_NAME;

                        // Sends the camera target as decimal strings, for example "40.408692" and
                        // "49.866746". Every stop starts its own request, and whichever lookup
                        // finishes last sets the stored name and coordinates.
                        new LoadCordinateAddressName().execute(String.valueOf(map.getCameraPosition().target.latitude), String.valueOf(map.getCameraPosition().target.longitude));

                    }
                });


                try {
                    // Initial camera target at zoom 12.
                    LatLng latLng = new LatLng(40.408692, 49.866746);
                    // The listener is registered first, so the camera idle that ends this
                    // animation also triggers a lookup for the initial target.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // position indexes rowItemsAddress, the same list the current adapter was built with.
        lst_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // On any failure in this block, such as an unparseable coordinate, the screen
                    // neither saves nor closes, and shows the error.
                    switch (ish_ev) {
                        case 0:
                            uDetails.setEvAddressName(rowItemsAddress.get(position).getname());

                            // Commas become dots before parsing, so "40,4086" reads as 40.4086;
                            // Double.parseDouble accepts only a dot.
                            uDetails.setEvAddressLatitude(Double.parseDouble(rowItemsAddress.get(position).getlatitude().replace(",", ".")));
                            uDetails.setEvAddressLongitude(Double.parseDouble(rowItemsAddress.get(position).getlongitude().replace(",", ".")));
                            break;
                        case 1:
                            uDetails.setIshAddressName(rowItemsAddress.get(position).getname());
                            uDetails.setIshAddressLatitude(Double.parseDouble(rowItemsAddress.get(position).getlatitude().replace(",", ".")));
                            uDetails.setIshAddressLongitude(Double.parseDouble(rowItemsAddress.get(position).getlongitude().replace(",", ".")));
                            break;
                    }
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edit_search_address.getWindowToken(), 0);
                    } catch (Exception ex) {
                    }
                    MyDetailsBackTask tsk = new MyDetailsBackTask(context);
                    tsk.execute("register");


                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                } catch (Exception e) {
                    // Shows the exception's text, such as a NumberFormatException for a coordinate
                    // that cannot be parsed.
                    Toast.makeText(MyAddresses.this, String.valueOf(e), Toast.LENGTH_SHORT).show();
                }
            }
        });
        edit_search_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Searches only from two characters up. Each edit past that starts a separate
                    // request, and the last response to arrive fills the list.
                    if (edit_search_address.getText().toString().length() >= 2) {
                        LoadSearchAddress listLoadTask = new LoadSearchAddress();
                        // URLEncoder encodes a space as "+", which is turned into "%20", so
                        // "Nizami st" is sent as "Nizami%20st". A typed "+" is already encoded as
                        // "%2B" and is left unchanged.
                        listLoadTask.execute(utils.API_URL + "address/search?text=" + URLEncoder.encode(edit_search_address.getText().toString(), "UTF-8").replace("+", "%20"));
                    }

                } catch (Exception ex) {
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true without inflating any items, so the action bar shows no menu entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing here sets no result, so the caller gets RESULT_CANCELED and nothing is
                // saved.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private LocationManager locManager;

    @Override
    public void onMapReady(GoogleMap googleMap) {

    }


    /**
     * 0 for list mode and 1 for map mode, set by the two tab listeners.
     */
    int search_type = 0;

    /**
     * Runs getJSON off the main thread and handles the body on the main thread in onPostExecute.
     */
    private class LoadSearchAddress extends AsyncTask<String, String, String> {
        String resultedData = null;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... arg) {
            try {

                currentUrl = arg[0];

                resultedData = httpHandler.getJSON(currentUrl);
            } catch (Exception ex) {
            }
            // Null if getJSON failed or threw. A body that cannot be parsed, such as "", ends in
            // the catch in onPostExecute.
            return resultedData;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The list is replaced before parsing. If parsing then fails, the catch also takes
                // the old rows off the screen, since rowItemsAddress no longer holds them.
                rowItemsAddress = new ArrayList<>();
                JSONObject adressJO = new JSONObject(result);
                JSONArray jsonArray = adressJO.optJSONArray("results");
                // If "results" is missing, optJSONArray gives null and length() throws, which
                // lands in the catch that clears the list.
                if (jsonArray.length() == 0) {
                    lst_search.setAdapter(null);
                } else {

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jobj = jsonArray.getJSONObject(i);
                        // The id must be an integer string; one bad id throws and drops the whole
                        // list, including rows already parsed.
                        final int id = Integer.parseInt(jobj.optString("id"));
                        final String name = jobj.optString("name");

                        final String latitude = jobj.optString("latitude");
                        final String longitude = jobj.optString("longitude");

                        // Type, city, country and home are fixed strings; latitude and longitude
                        // stay as strings and are parsed only when the row is tapped.
                        SearchRowItemAddress rowItemAddress = new SearchRowItemAddress(id, "1", name, "Bakı, Azərbaycan", "Azərbaycan", "", latitude, longitude);
                        rowItemsAddress.add(rowItemAddress);
                    }
                    CustomListAdapterAddress adapter = new CustomListAdapterAddress(MyAddresses.this,
                            R.layout.taxi_search_list_item, rowItemsAddress);

                    lst_search.setAdapter(adapter);

                }


                // Logged only when the whole parse succeeds; failures log the exception instead.
                Log.d("o-Search Address JSON", result);
            } catch (Exception ex) {
                Log.d("o-Search Address exception", ex.toString());
                lst_search.setAdapter(null);
                Toast.makeText(MyAddresses.this, String.valueOf(ex), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Keeps its input coordinates in position, so a successful result stores exactly the point
     * that was looked up.
     */
    public class LoadCordinateAddressName extends AsyncTask<String, String, String> {
        String resultedData = null;
        String[] position;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... arg) {
            try {
                position = arg;
                // The coordinate strings are inserted into the query without encoding, as decimal
                // strings from String.valueOf.
                String current_url = utils.GEOCODING_URL + "geocoding.php?latitude=" + arg[0] + "&longitude=" + arg[1] + "&token=YOUR_GEOCODING_TOKEN";
                resultedData = httpHandler.getJSON(current_url);
            } catch (Exception ex) {
            }
            return resultedData;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // resultedData is the same value onPostExecute receives as result; if it is null
                // or unparseable, the catch only logs, and the previous name and coordinates stay.
                JSONObject jsonObject = new JSONObject(resultedData);
                String success = jsonObject.optString("success");
                // Only the exact string "false" is treated as failure. A missing "success" key
                // gives "" and goes on to read "data", which throws if absent.
                if (success.equals("false")) {
                } else {
                    JSONObject data = jsonObject.getJSONObject("data");
                    String name = data.optString("name");
                    String streetName = data.optString("street_name");


                    // With name "Nizami" and street_name "28 May", this gives "Nizami,  28 May";
                    // missing keys give empty parts.
                    MY_CURRENT_LOCATION_ADDRESS_NAME = name + ",  " + streetName;
                    _MY_CURRENT_LOCATION_ADDRESS_NAME = MY_CURRENT_LOCATION_ADDRESS_NAME;
                    // Parsed from the same strings that built the request, so the stored
                    // coordinates match the stored name.
                    _mylat = Double.parseDouble(position[0]);
                    _mylon = Double.parseDouble(position[1]);
                    txt_marker_unvanname.setText(MY_CURRENT_LOCATION_ADDRESS_NAME);
                    Log.d("o-LoadAddressName", MY_CURRENT_LOCATION_ADDRESS_NAME);
                }


            } catch (Exception ex) {
                Log.d("o-LoadAddressName", ex.toString());


            }
        }
    }

    /**
     * Draws each search row as a pin icon, the name, and the city with the home text.
     */
    public class CustomListAdapterAddress extends ArrayAdapter<SearchRowItemAddress> {

        public CustomListAdapterAddress(Context context, int resourceId,
                                        List<SearchRowItemAddress> items) {
            super(context, resourceId, items);
            // Replaces the activity's context field with the one passed in; here that is always
            // MyAddresses.this.
            MyAddresses.this.context = context;
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates and tags a holder only for a new view; a recycled view reuses its tagged
            // holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.taxi_search_list_item, null);
                holder = new ViewHolder();

                holder.txt_address = convertView.findViewById(R.id.txt_dest_address);
                holder.txt_city = convertView.findViewById(R.id.txt_dest_address_description);
                holder.img_pin = convertView.findViewById(R.id.img_pin);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            try {
                holder.img_pin.setImageResource(R.drawable.ic_pin_drop_black_24dp);
                holder.type = getItem(position).gettype();


                // Reads rowItemsAddress rather than getItem; both are the same list, because the
                // adapter is built with it. Any failure leaves the row showing its previous text.
                holder.txt_city.setText(rowItemsAddress.get(position).getcity() + "  " + rowItemsAddress.get(position).gethome());
                holder.txt_address.setText(rowItemsAddress.get(position).getname());
            } catch (Exception ex) {

            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets type position % 1000, so a recycled view is reused only between
            // positions with equal remainders, such as 5 and 1005.
            return position % 1000;
        }

        @Override
        public int getViewTypeCount() {
            // Must be greater than every value getItemViewType returns; the remainder never
            // exceeds 999.
            return 1000;
        }

        private class ViewHolder {

            TextView txt_city;
            TextView txt_address;
            String type;
            ImageView img_pin;

        }
    }


}
