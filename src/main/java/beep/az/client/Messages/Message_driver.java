/*
 * Chat screen between the customer and the driver of the current order, built on one list,
 * rowItems, that backs the adapter. onCreate loads the history with LoadMessages and posts typed
 * text through MessageToDriverBackTask, adding it at once as a "client" row. It also listens on
 * the socket for "new-order-message" events, which arrive as "taxi" rows with a sound. All three
 * paths change rowItems on the UI thread, then attach the adapter and refresh the list. The static
 * MESSAGE_RUNNED flag is 1 while the screen is started or resumed and 0 after pause or destroy.
 */
package beep.az.client.Messages;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import beep.az.client.Details.UDetails;
import beep.az.client.R;
import beep.az.client.Socket.SocketManager;
import beep.az.client.User_DB.HttpHandler;
import beep.az.client.utils;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message_driver extends AppCompatActivity {

    ImageView img_send;
    EditText edit_message;

    public static int MESSAGE_RUNNED;
//===============================================================================================================================================

    //  refrences
    CustomListAdapter customListAdapter;
    ListView lst_message;
    /**
     * This list is shared by reference with customListAdapter. LoadMessages inserts history at the
     * front, while sends and socket events append at the end.
     */
    List<MessageRowItem> rowItems;
    //===============================================================================================================================================
    public static UDetails uDetails;
//===============================================================================================================================================

    // SOCKET VARIABLES =============================================================================

    private SocketManager socketManager;
//===============================================================================================================================================

    public static MediaPlayer music_1;
//===============================================================================================================================================

    //  json vars
    HttpHandler httpHandler;
    JSONObject jobj;
//===============================================================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_driver);
        //===============================================
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Mesajlar");
        getSupportActionBar().setSubtitle("Sürücüyə mesaj göndərin");
//===============================================================================================================================================

        uDetails = UDetails.getInstance(Message_driver.this);
        //===============================================
        MESSAGE_RUNNED = 1;
//===============================================================================================================================================

        //  json vars
        httpHandler = new HttpHandler();
        jobj = new JSONObject();
//===============================================================================================================================================

        edit_message = findViewById(R.id.edit_message);
        img_send = findViewById(R.id.img_send);
        lst_message = findViewById(R.id.lst_message);
//===============================================================================================================================================

        rowItems = new ArrayList<MessageRowItem>();
        // The adapter is built over rowItems but is attached to lst_message only by the first
        // setAdapter call, which comes from a send, a socket event or the loaded history.
        customListAdapter = new CustomListAdapter(Message_driver.this, R.layout.message_driver_list_item, rowItems);
//===============================================================================================================================================

        new LoadMessages().execute("");
//===============================================================================================================================================

        img_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Requires at least 2 characters; the isEmpty check is already covered by the
                // length test.
                if(!edit_message.getText().toString().isEmpty() && edit_message.getText().toString().length() >= 2){

                    // The POST starts before the local row is added, and the row stays whatever
                    // the server replies. For example, "ok" is sent and shown as a client bubble,
                    // while "k" is ignored and stays in the field.
                    new MessageToDriverBackTask(Message_driver.this).execute("message", String.valueOf(uDetails.getUId()), edit_message.getText().toString());

                    // Sender "client" puts the row on the client side; the adapter treats any
                    // sender other than "taxi" the same way.
                    MessageRowItem item = new MessageRowItem("client", edit_message.getText().toString(), "client");
                    rowItems.add(item);

                    // Attaching here lets a sent row appear even when the history has not finished
                    // loading.
                    lst_message.setAdapter(customListAdapter);
                    customListAdapter.notifyDataSetChanged();

                    // The field is cleared last because each call above reads the text from it
                    // again.
                    edit_message.setText("");
                }
            }
        });
//===============================================================================================================================================

        try{;
            // If creation throws, music_1 stays unset, and the socket listener's start call would
            // then fail. The player of an earlier chat screen is released first.
            if (music_1 != null) music_1.release();
            music_1 = MediaPlayer.create(this, R.raw.message_sound_2);
        }catch (Exception e){

        }
//===============================================================================================================================================

        socketManager = SocketManager.getInstance(Message_driver.this);

        // The listener runs off the UI thread. It appends to rowItems and refreshes the view on the
        // UI thread.
        socketManager.subscribeToEvent("new-order-message", new io.socket.emitter.Emitter.Listener() {
            @Override
            public void call(Object... args) {

                try {
                    // The payload must be JSON text. A missing "message" field gives an empty taxi
                    // row through optString, and non-JSON text is caught below.
                    String root = args[0].toString();
                    Log.e("o-SOCKET-MESSAGE", "MESSAGE" + root);

                    JSONObject rootObject = new JSONObject(root);

                    final MessageRowItem item = new MessageRowItem("taxi", rootObject.optString("message"), "taxi");
                    // An empty args array throws ArrayIndexOutOfBoundsException, which is not
                    // caught here.

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // This runs on the UI thread, so the add cannot race with the click
                            // handler or with LoadMessages' onPostExecute, which also run there.
                            rowItems.add(item);
                            lst_message.setAdapter(customListAdapter);
                            customListAdapter.notifyDataSetChanged();

                        }
                    });
                    // The sound plays on the socket thread right after the row is posted, so it
                    // can start before the row is drawn.
                    music_1.start();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("o-SOCKET", "json-root-object" + e);
                }
            }
        });
//===============================================================================================================================================

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // The action bar's back arrow leaves the screen. Any other item is reported as not
        // handled, and the superclass result is ignored.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }
//===============================================================================================================================================

    @Override
    public void onResume() {
        super.onResume();
        MESSAGE_RUNNED = 1;
    }
//===============================================================================================================================================

    @Override
    public void onDestroy() {
        super.onDestroy();
        MESSAGE_RUNNED = 0;
    }
//===============================================================================================================================================

    @Override
    public void onStart() {
        super.onStart();
        MESSAGE_RUNNED = 1;
    }
//===============================================================================================================================================

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag on pause makes it 0 whenever another screen covers this one; onStart
        // or onResume sets it again on return.
        MESSAGE_RUNNED = 0;
    }
//===============================================================================================================================================

    public class LoadMessages extends AsyncTask<String, String, String> {

        /**
         * Holds the fetched body or the fallback text. It is null in onPostExecute only if getJSON
         * returns null.
         */
        String resultedData = null;

//===============================================================================================================================================

        @Override
        protected void onPreExecute() {}
//===============================================================================================================================================

        @Override
        protected String doInBackground(String... params)
        {
            try {

                // This is the same chat URL the send task posts to, read from the static order id
                // when the task runs.
                String url = utils.API_URL + "chat/order/" + utils.Order_id;

                resultedData = httpHandler.getJSON(url);

            }
            catch (Exception e)
            {
                // On failure the result becomes a plain-text message. It is not JSON, so
                // onPostExecute's parse throws and the failure is shown.
                resultedData = "Bağlantı yoxdur!";
                Log.e("Buffer Error", "Error converting result " + e.toString());
            }

            return resultedData;
        }
//===============================================================================================================================================


        @Override
        protected void onPostExecute(String result) {


            // A null result shows the same toast as a parse failure.
            if (result != null) {
                try
                {

                    // The body is expected to be an object whose "data" array holds objects with
                    // "sender", "senderDetail" and "message"; missing fields become empty strings.
                    JSONObject jObj = new JSONObject(result);

                    // If "data" is missing, optJSONArray returns null and length() throws. The
                    // catch below shows the failure.
                    JSONArray jsonArray = jObj.optJSONArray("data");

                    // Because i counts from 0, the history keeps its server order at the front.
                    // For example, with one row s already sent, history rows h0 and h1 turn [s]
                    // into [h0, s] and then [h0, h1, s].
                    for(int i = 0; i < jsonArray.length(); i++){

                        // An element that is not an object throws into the catch below; rows added
                        // before it stay in the list.
                        JSONObject object = jsonArray.getJSONObject(i);

                        String sender = object.optString("sender");
                        String senderDetail = object.optString("senderDetail");
                        String message = object.optString("message");

                        MessageRowItem item = new MessageRowItem(senderDetail, message, sender);

                        // Inserted ahead of any rows sent or received before this finishes.
                        rowItems.add(i, item);
                    }

                    // The adapter made in onCreate shares the rowItems list itself, so later adds
                    // show up after notifyDataSetChanged.
                    lst_message.setAdapter(customListAdapter);

                }
                catch (Exception e)
                {
                    Toast.makeText(Message_driver.this, "Bağlantı yoxdur!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(Message_driver.this, "Bağlantı yoxdur!", Toast.LENGTH_SHORT).show();
            }
        }

    }
//===============================================================================================================================================

    public class CustomListAdapter extends ArrayAdapter<MessageRowItem>{

        /**
         * This context is used only to get the layout inflater in getView.
         */
        Context context;

//===============================================================================================================================================

        public CustomListAdapter(Context context, int resourceid, List<MessageRowItem> items) {
            super(context, resourceid, items);
            this.context = context;
        }
//===============================================================================================================================================

        private class ViewHolder {

            /**
             * Caches the row's child views so that a recycled row skips findViewById.
             */
            CircleImageView img_driver;
            LinearLayout lin_client, lin_driver;
            ImageView img_read_client;
            TextView txt_client_message, txt_driver_message;

        }
//===============================================================================================================================================

        @Override
        public int getViewTypeCount() {
            return 1000;
        }
//===============================================================================================================================================

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so an insert at the front by LoadMessages shifts the id of
            // every later row.
            return position;
        }

//===============================================================================================================================================

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The inflater is fetched on every call, including when a recycled view is reused.
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewHolder holder = null;
//===============================================================================================================================================

            if (convertView == null) {
                // Inflating without a parent means the layout params on the XML root are not
                // applied.
                convertView = mInflater.inflate(R.layout.message_driver_list_item, null);
                holder = new ViewHolder();

                holder.txt_client_message = convertView.findViewById(R.id.txt_client_message);
                holder.txt_driver_message = convertView.findViewById(R.id.txt_driver_message);
                holder.lin_client = convertView.findViewById(R.id.lin_client);
                holder.lin_driver = convertView.findViewById(R.id.lin_driver);
                holder.img_driver = convertView.findViewById(R.id.img_driver);
                holder.img_read_client = convertView.findViewById(R.id.img_read_client);
                // The holder is stored on the view so the else branch can get it back when the row
                // is recycled.
                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();
//===============================================================================================================================================

            if(rowItems.get(position).get_sender().equals("taxi")){
                holder.lin_driver.setVisibility(View.VISIBLE);
                holder.lin_client.setVisibility(View.GONE);

                holder.txt_driver_message.setText(rowItems.get(position).get_message());

            }else{
                holder.lin_driver.setVisibility(View.GONE);
                holder.lin_client.setVisibility(View.VISIBLE);

                holder.txt_client_message.setText(rowItems.get(position).get_message());

            }
//===============================================================================================================================================

            try {
                // The image URL joins the driver profile base from UDetails, the order's taxi code
                // and "-profile.jpg". The image loads into every row, including client rows whose
                // driver bubble is hidden. With memory and network caching both off, each getView
                // fetches it again. The drivericon shows while loading and on error, both
                // callbacks do nothing, and any exception is swallowed.
                Picasso.get().load(uDetails.getDriverProfileImg() + utils.Order_taxi_code + "-profile.jpg").placeholder(R.mipmap.drivericon).error(R.mipmap.drivericon)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .networkPolicy(NetworkPolicy.NO_CACHE).into(holder.img_driver, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onError(Exception e) {

                    }
                });
            }catch (Exception e){}
//===============================================================================================================================================

            return convertView;
        }
    }
//===============================================================================================================================================

}
