/*
 * Shows the details of one past order, passed in the starting Intent's extras: addresses, date and
 * time, price, driver name, payment type, a static route map and the driver's photo. From here the
 * user can open the help page in InnerBrowser, send feedback on the order through ViewDialog and
 * IradTeklifBackTask, or delete the order. Deleting starts DeleteOrderBackTask, calls
 * Sifarishler.DELETE_ROW and finishes at once, without waiting for the server's answer. order_id
 * and the coordinates are filled only when extras are present.
 */
package beep.az.client.Sifarishlerim;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import beep.az.client.Details.UDetails;
import beep.az.client.PaymentMethod.InnerBrowser;
import beep.az.client.R;
import beep.az.client.u130radTeklif.IradTeklifBackTask;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class Sifarish extends Activity {

    public static UDetails uDetails;
    ImageView img_map, img_driver;
    TextView txt_hardan, txt_haraya, txt_date_time, txt_price, txt_driver_name, txt_order_status, txt_order_delete,
            txt_payment_method;
    /**
     * Kept as the strings received in the extras and pasted into the map URL unchanged.
     */
    String origin_latitude, destination_latitude;
    String origin_longitude, destination_longitude;
    String order_id, driver_code;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sifarish);
        uDetails = UDetails.getInstance(this);

        txt_hardan      = findViewById(R.id.txt_hardan);
        txt_haraya      = findViewById(R.id.txt_haraya);
        txt_date_time   = findViewById(R.id.txt_date_time);
        txt_price       = findViewById(R.id.txt_price);
        img_map         = findViewById(R.id.img_map);
        img_driver      = findViewById(R.id.img_driver);
        txt_driver_name = findViewById(R.id.txt_driver_name);
        txt_order_delete= findViewById(R.id.txt_order_delete);
        txt_payment_method= findViewById(R.id.txt_payment_method);
        TextView txt_back_text  = findViewById(R.id.txt_back_text);
        TextView txt_irad_teklif  = findViewById(R.id.txt_irad_teklif);
        TextView txt_help  = findViewById(R.id.txt_help);

        txt_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Sifarish.this, InnerBrowser.class);
                // Passed to InnerBrowser along with the page address and a title string.
                intent.putExtra("type", 1);
                intent.putExtra("URL", "https://taxi-app.example/help");
                intent.putExtra("activity_name", "KÖMƏK");
                startActivity(intent);
            }
        });

        txt_irad_teklif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog object is made on each tap, so its copy of order_id is taken at
                // that moment, after onCreate has read the extras.
                ViewDialog viewDialog = new ViewDialog();
                viewDialog.showDialog(Sifarish.this);
            }
        });

        ImageView img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        txt_order_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task holds this activity as its Context and is started before finish, so its
                // toast still uses this activity after it closes.
                new DeleteOrderBackTask(Sifarish.this ).execute("delete_order", order_id);
                // DELETE_ROW runs right away, before the server answers, so it does not depend on
                // the result of the delete.
                Sifarishler.DELETE_ROW();
                finish();
            }
        });


        Bundle b = getIntent().getExtras();
        // Without extras, each view keeps its layout text and order_id stays null, and that null
        // then goes into the delete and feedback requests.
        if (b != null){
            order_id = b.getString("order_id");
            txt_hardan.setText(b.getString("haradan"));
            txt_haraya.setText(b.getString("haraya"));
            txt_date_time.setText(b.getString("date") + "  " + b.getString("time"));
            txt_price.setText(b.getString("price"));
            origin_latitude = b.getString("origin_lat");
            origin_longitude = b.getString("origin_lon");
            destination_latitude = b.getString("destination_lat");
            destination_longitude = b.getString("destination_lon");

            // A language value of 2 puts the label before the driver's name; any other value puts
            // the name first.
            if (uDetails.getULanguage() == 2) {
                txt_driver_name.setText(getResources().getString(R.string.surucu_ile_gedishiniz) + " " + b.getString("driver_name"));
            }else{
                txt_driver_name.setText(b.getString("driver_name") + " " + getResources().getString(R.string.surucu_ile_gedishiniz));
            }
            driver_code = b.getString("driver_code");
            txt_payment_method.setText("Ödəniş tipi:  "+b.getString("payment_method"));
            // Appends to the layout's own back-label text, giving for example "<label>  No - 123".
            txt_back_text.setText(txt_back_text.getText() + "  No - "+ order_id);
        }



        try {
            /** MapQuest API */
            String url = "https://www.mapquestapi.com/staticmap/v5/map?start=" + origin_latitude+","+origin_longitude+"&end="+destination_latitude+","+ destination_longitude + "&zoom=12&" +
                    "size=700,430@2x&key=YOUR_MAPQUEST_API_KEY";
            // The map request puts the origin as start and the destination as end, with zoom 12
            // and size 700 by 430 at double density. Memory and network caches are bypassed, so
            // each open fetches a fresh image, and location_access shows while loading and on
            // error.
            Picasso.get().
                    load(url).
                    placeholder(R.mipmap.location_access).
                    error(R.mipmap.location_access).
                    memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).
                    networkPolicy(NetworkPolicy.NO_CACHE).
                    into(img_map, new Callback() {
                @Override
                public void onSuccess() {}

                @Override
                public void onError(Exception e) {}
            });

        }catch (Exception e){}

        try {
            // The photo URL is the profile image base from UDetails, then the driver code, then
            // "-profile.jpg"; driver code "D7" gives base + "D7-profile.jpg". Caching is bypassed
            // the same way as for the map.
            Picasso.get().
                    load(uDetails.getDriverProfileImg() + driver_code + "-profile.jpg").
                    placeholder(R.mipmap.drivericon).
                    networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).
                    memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(img_driver);
        }catch (Exception e){}
    }

    public class ViewDialog {
        int STAR = 0;
        /**
         * The order shown on this screen, which the feedback is about.
         */
        String order_id = Sifarish.this.order_id;
        /**
         * The dialog can be cancelled. Sending passes the action "register", the typed text and
         * the order id, then dismisses the dialog without waiting for the result.
         */
        public void showDialog(final Activity activity) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            // A transparent window background lets the irad_teklif layout's own shape show instead
            // of the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.irad_teklif);

            final EditText desctiption = dialog.findViewById(R.id.desctiption);
            TextView txt_send_driver_star = dialog.findViewById(R.id.txt_send_driver_star);
            txt_send_driver_star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new IradTeklifBackTask(activity ).execute("register", desctiption.getText().toString(), order_id);
                    dialog.dismiss();
                }
            });

            dialog.show();

        }
    }
}
