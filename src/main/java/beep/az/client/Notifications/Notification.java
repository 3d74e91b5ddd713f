/*
 * Shows the signed-in customer's notifications in a list and lets a tap mark one as read.
 * onCreateView inflates the layout, gets the shared UDetails and calls LOAD_NOTIFICATIONS. That
 * method turns the cached "customer_notifications" JSON array into NotificationsRowItem objects,
 * keeps them in the static rowItems and binds them through CustomListAdapter. A tap stores its
 * position in the static list_item_position and starts NotificationReadBackTask. When the reply
 * arrives, the task uses the same static list, adapter and position to flip the row to read and
 * redraw it, so these fields are state shared with the task and must be set before it runs.
 */
package beep.az.client.Notifications;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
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

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notification extends Fragment {
    Context context;
    ListView lst;

    HttpHandler httpHandler;
    JSONObject jobj;
    ImageView img_order_background;
    /**
     * Static so NotificationReadBackTask can update rows. It is rebuilt empty on every
     * onCreateView, and its indexes match list positions because the adapter wraps this same list.
     */
    public static List<NotificationsRowItem> rowItems;
    public static CustomListAdapter customListAdapter;
    public static UDetails uDetails;

    /**
     * Position of the last tapped row. The read task looks it up when its reply arrives, not when
     * the task was started.
     */
    public static int list_item_position;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.notification_list,container,false);

        context = getActivity();
        httpHandler = new HttpHandler();
        jobj = new JSONObject();

        uDetails = UDetails.getInstance(context);

        img_order_background = rootView.findViewById(R.id.img_order_background);
        lst = rootView.findViewById(R.id.lst);
        rowItems = new ArrayList<NotificationsRowItem>();
        // Tapping a notification marks it as read on the server
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                list_item_position = position;

                // The arguments are the type, the notification id (placed in the URL path) and the
                // customer id (sent as the form body). The task skips the request for any type
                // other than "notification".
                new NotificationReadBackTask(context)
                        .execute("notification",
                                String.valueOf(rowItems.get(position).get_id()),
                                String.valueOf(uDetails.getUId()));

            }
        });

        LOAD_NOTIFICATIONS();
        return rootView;
    }
    /**
     * Reads the JSON cached in UDetails rather than the network. Missing fields fall back to 0
     * from optInt and an empty string from optString, so a notification without "read" counts as
     * unread. If the array is absent, jarr.length() throws and the empty catch returns without
     * setting an adapter, so the background image stays visible.
     */
    public void LOAD_NOTIFICATIONS() {
        JSONArray jarr = null;
        try {
            jarr = uDetails.getUDetailsJsonObject().optJSONArray("customer_notifications");

            for (int i = 0; i < jarr.length(); i++) {
                // Hidden only when at least one notification exists. With an empty array the loop
                // never runs, the image stays visible, and an adapter over an empty list is still
                // set.
                img_order_background.setVisibility(View.GONE);
                JSONObject c = jarr.getJSONObject(i);
                int id = c.optInt("id");
                String message = c.optString("message");
                String title = c.optString("title");
                String username = c.optString("username");
                int read = c.optInt("read");
                String date = c.optString("date");
                String img_url = c.optString("img_url");


                NotificationsRowItem row_item = new NotificationsRowItem(id,message,title, username, read, date, img_url);
                rowItems.add(row_item);


            }
            customListAdapter = new CustomListAdapter(getActivity(),R.layout.notification_list_item, rowItems);
            lst.setAdapter(customListAdapter);

        } catch (Exception e) {

        }
    }


    /**
     * A non-static inner class, so getView reads the fragment's rowItems directly. That is the
     * same list passed to super, so positions agree.
     */
    public class CustomListAdapter extends ArrayAdapter<NotificationsRowItem> {

        Context context;

        public CustomListAdapter(Context context, int resourceId,
                                 List<NotificationsRowItem> items) {
            super(context, resourceId, items);
            this.context = context;

        }

        private class ViewHolder {

            TextView txt_title;
            TextView txt_message;
            TextView txt_read;
            TextView txt_icon;
            TextView txt_date;
            ImageView img_read;
            ImageView img_notifi_ad;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Rows are recycled. A new view is inflated and its child views cached in a ViewHolder
            // tag only when convertView is null; otherwise the cached holder is reused. This is
            // why each field below is set again on every call.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.notification_list_item, null);
                holder = new ViewHolder();

                holder.txt_title = convertView.findViewById(R.id.txt_message_title);
                holder.txt_message = convertView.findViewById(R.id.txt_message);
                holder.txt_date = convertView.findViewById(R.id.txt_message_date);
                holder.img_read = convertView.findViewById(R.id.img_read);
                holder.txt_icon = convertView.findViewById(R.id.txt_icon);
                holder.img_notifi_ad = convertView.findViewById(R.id.img_notifi_ad);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txt_title.setText(rowItems.get(position).get_title());
            holder.txt_message.setText(rowItems.get(position).get_message());
            holder.txt_date.setText(rowItems.get(position).get_date());
            holder.txt_icon.setText(rowItems.get(position).get_title());

            // A read value of 0 shows the unread marker and the icon's own colours (a reused row may
            // have been greyed). Any other value hides it and greys the icon.
            if (rowItems.get(position).get_read() == 0) {
                holder.img_read.setVisibility(View.VISIBLE);
                holder.txt_icon.setBackgroundTintList(null);
                holder.txt_icon.setTextColor(context.getColor(R.color.colorBlack));
            } else {
                holder.img_read.setVisibility(View.INVISIBLE);
                holder.txt_icon.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#C9E1E1E1")));
                holder.txt_icon.setTextColor(Color.parseColor("#919191"));

            }

            try {
                String img_url = rowItems.get(position).get_img_url();

                // Only values starting with "h" are loaded through Picasso, with the splash logo
                // as placeholder. Any other value, including the empty string from a missing
                // field, hides the image, so a recycled row does not keep an old picture.
                if(img_url.startsWith("h")){
                    Picasso.get().load(img_url).placeholder(R.mipmap.logo_splash_screen_white).into(holder.img_notifi_ad);
                    holder.img_notifi_ad.setVisibility(View.VISIBLE);

                }else{
                    holder.img_notifi_ad.setVisibility(View.GONE);
                }
            }catch (Exception e){}

            return convertView;
        }




        /**
         * Returns the position as the id, so the id passed to onItemClick equals the position.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1000;
        }
    }

}
