/*
 * Shows the user's orders in a ListView, built from the "customer_orders" array in the cached
 * user-details JSON with no network call. onCreateView sets up the shared statics, installs a row
 * click handler and then calls LOAD_SIFARISHLER, which turns each order into a SifarishRowItem and
 * attaches CustomListAdapter over the same list. A row click saves its index in list_item_position
 * and opens Sifarish with that row's fields as extras. The static DELETE_ROW later removes the row
 * at that saved index from the shared list and refreshes the adapter. Because rowItems,
 * customListAdapter and list_item_position are static, they hold the values of the most recent
 * fragment instance and the most recent click.
 */
package beep.az.client.Sifarishlerim;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import beep.az.client.Details.UDetails;
import beep.az.client.R;
import beep.az.client.User_DB.HttpHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sifarishler extends Fragment {

    /**
     * Stays null until LOAD_SIFARISHLER finds "customer_orders"; DELETE_ROW depends on it.
     */
    public static CustomListAdapter customListAdapter;
    /**
     * Replaced with a fresh empty list on every onCreateView, so a reload never duplicates rows.
     */
    public static List<SifarishRowItem> rowItems;

    public static UDetails uDetails;

    ImageView img_order_background;

    Context context;
    HttpHandler httpHandler;
    JSONObject jobj;
    /**
     * Scratch values for the order being parsed, reset at the start of each destination scan.
     */
    String destination;
    String destination_latitude;
    String destination_longitude;

    public static Typeface Font;

    ListView lst;

    /**
     * Index of the last clicked row; DELETE_ROW removes whatever row is at this index.
     */
    public static int list_item_position = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sifarishler, container, false);

        context = getActivity();
        httpHandler = new HttpHandler();
        jobj = new JSONObject();
        uDetails = UDetails.getInstance (context);

        Font = Typeface.createFromAsset(getActivity().getAssets(), "San Francisco-Regular.otf");

        img_order_background = rootView.findViewById(R.id.img_order_background);

        lst = rootView.findViewById(R.id.lst);

        // Created before the loader runs, because LOAD_SIFARISHLER only appends to this list.
        rowItems = new ArrayList<SifarishRowItem>();

        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Saved before Sifarish starts, so that a later DELETE_ROW targets this row.
                list_item_position = position;

                Intent intent = new Intent(getActivity(), Sifarish.class);
                // The extra keys must match what Sifarish reads; note that "haradan" differs from
                // the getter name and that status is sent as an int.
                intent.putExtra("order_id", rowItems.get(position).getorder_id());
                intent.putExtra("haradan", rowItems.get(position).gettaxi_hardan());
                intent.putExtra("haraya", rowItems.get(position).gettaxi_haraya());
                intent.putExtra("date", rowItems.get(position).getdate());
                intent.putExtra("time", rowItems.get(position).get_time());
                intent.putExtra("price", rowItems.get(position).getprice());
                intent.putExtra("km", rowItems.get(position).get_km());
                intent.putExtra("origin_lat", rowItems.get(position).get_origin_latitude());
                intent.putExtra("origin_lon", rowItems.get(position).get_origin_longitude());
                intent.putExtra("destination_lat", rowItems.get(position).get_destination_latitude());
                intent.putExtra("destination_lon", rowItems.get(position).get_destination_longitude());
                intent.putExtra("status", rowItems.get(position).get_status());
                intent.putExtra("driver_name", rowItems.get(position).get_driver_name());
                intent.putExtra("driver_code", rowItems.get(position).get_driver_code());
                intent.putExtra("payment_method", rowItems.get(position).get_payment_method());
                startActivityForResult(intent, 0);
            }
        });

        // Runs synchronously on the UI thread, but it only reads JSON that UDetails already holds.
        LOAD_SIFARISHLER();

        return rootView;
    }

    /**
     * Expects the saved index to be in range and the adapter to exist, which happens only when
     * "customer_orders" was present; an out-of-range index makes remove(int) throw
     * IndexOutOfBoundsException.
     */
    public static void DELETE_ROW() {
        if (rowItems != null) {
            rowItems.remove(list_item_position);
            // The adapter wraps this same list object, so a notify call is enough to redraw it
            // without the removed row.
            customListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds rowItems from the "customer_orders" array. Any exception thrown here is caught below
     * and ends loading. Rows already added are then never shown, because the adapter is attached
     * only after the loop.
     */
    public void LOAD_SIFARISHLER() {
        try {
            // With no "customer_orders" key, no adapter is attached and the background image stays
            // visible.
            if (uDetails.getUDetailsJsonObject().has("customer_orders")) {
                JSONArray jArrBookings = uDetails.getUDetailsJsonObject().optJSONArray("customer_orders");
                for (int b= 0; b < jArrBookings.length();b++) {
                    String order_id = "";
                    String hardan="";
                    String price = "";
                    String date = "";
                    String time = "";
                    String km = "";
                    String origin_lat = "";
                    String origin_lon = "";
                    String payment_method = "";
                    String driver = "";
                    String driver_code = "";

                    // Hidden once for each order, so it stays visible only when the array is
                    // empty.
                    img_order_background.setVisibility(View.GONE);

                    JSONObject jobj = jArrBookings.getJSONObject(b);

                    order_id = jobj.optString("id");
                    hardan = jobj.optString("orign_name");
                    // optString gives "" for a missing price, so the text becomes just " ₼".
                    price = jobj.optString("price")+" ₼";
                    km = jobj.optString("order_value");
                    date = jobj.optString("date");
                    time = jobj.optString("time");
                    origin_lat = jobj.optString("orign_lat");
                    origin_lon = jobj.optString("orign_lng");
                    payment_method = jobj.optString("payment_method");

                    // Converts the server's "yyyy-MM-dd" date to day, abbreviated month name in
                    // the default locale, and year; on a ParseException the raw string is kept.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    SimpleDateFormat newSdf = new SimpleDateFormat("dd.MMM.yyyy", Locale.getDefault());

                    Date result_date = null;

                    try {
                        result_date = sdf.parse(date);
                        date = newSdf.format(result_date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    int status = 0;

                    // optInt returns 0 when the key is absent or not numeric.
                    status = jobj.optInt("status");

                    // The last entry of the destination list is kept; an order without one gets none
                    destination = destination_latitude = destination_longitude = "";
                    JSONArray jsonArrayAddress = jobj.optJSONArray("destination");
                    for (int a = 0; jsonArrayAddress != null && a < jsonArrayAddress.length(); a++) {
                        JSONObject jsonObjectAddress = jsonArrayAddress.getJSONObject(a);
                        destination = jsonObjectAddress.optString("name");
                        destination_latitude = jsonObjectAddress.optString("lat");
                        destination_longitude = jsonObjectAddress.optString("lng");
                    }

                    // An order without a driver may have no taxi_object; its driver fields stay empty.
                    JSONObject jobjDr = jobj.optJSONObject("taxi_object");
                    if (jobjDr == null) jobjDr = new JSONObject();

                    driver = jobjDr.optString("firstname");
                    driver_code =  jobjDr.optString("code");

                    // The destination name goes into the haraya slot, and status comes before the
                    // driver fields, as the constructor requires.
                    SifarishRowItem item = new SifarishRowItem(order_id, hardan, destination, price, km, date, time, origin_lat, origin_lon, destination_latitude, destination_longitude, status, driver, driver_code, payment_method);
                    rowItems.add(item);
                }

                // Built after the loop over the same rowItems reference, so later DELETE_ROW
                // removals reach the adapter.
                customListAdapter = new CustomListAdapter(getActivity(), R.layout.sifarishler_list_item, rowItems);
                lst.setAdapter(customListAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class CustomListAdapter extends ArrayAdapter<SifarishRowItem> {

        Context context;

        public CustomListAdapter(Context context, int resourceId, List<SifarishRowItem> items) {
            super(context, resourceId, items);
            this.context = context;
        }

        /**
         * Holds a row's view lookups and is stored as that row's tag, so a recycled row skips the
         * findViewById calls.
         */
        private class ViewHolder {
            TextView txt_hardan;
            TextView txt_haraya;
            TextView txt_date;
            TextView txt_time;
            TextView txt_price;
            TextView txt_status;
        }

        @Override
        public int getViewTypeCount() {
            // getItemViewType keeps its default of 0, so every row shares one type; this count
            // only sets how many recycle pools the ListView prepares.
            return 1000;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so the ids of all later rows shift by one after a deletion.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                // Inflating with a null parent means the item layout's root layout parameters are
                // not applied.
                convertView = mInflater.inflate(R.layout.sifarishler_list_item,null);

                holder = new ViewHolder();

                holder.txt_hardan = convertView.findViewById(R.id.txt_hardan);
                holder.txt_haraya = convertView.findViewById(R.id.txt_haraya);
                holder.txt_date = convertView.findViewById(R.id.txt_date);
                holder.txt_time = convertView.findViewById(R.id.txt_time);
                holder.txt_price = convertView.findViewById(R.id.txt_price);
                holder.txt_status = convertView.findViewById(R.id.txt_status);

                convertView.setTag(holder);
            } else {
                // A recycled view already carries its holder from the earlier setTag call.
                holder = (ViewHolder) convertView.getTag();
            }

            // Reads from the static rowItems rather than from getItem. The two agree only while
            // the adapter wraps that same list.
            holder.txt_hardan.setText(rowItems.get(position).gettaxi_hardan());
            holder.txt_haraya.setText(rowItems.get(position).gettaxi_haraya());
            holder.txt_date.setText(rowItems.get(position).getdate());
            holder.txt_time.setText(rowItems.get(position).get_time());
            // Status is not set on the row, so the list shows only the addresses, date, time and
            // price.
            holder.txt_price.setText(rowItems.get(position).getprice());

            return convertView;
        }
    }
}
