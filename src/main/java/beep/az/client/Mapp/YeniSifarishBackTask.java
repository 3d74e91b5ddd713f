package beep.az.client.Mapp;

import android.content.Context;
import android.os.AsyncTask;

import beep.az.client.User_DB.HttpHandler;
import beep.az.client.utils;

/**
 * Sends a new order as form data with a Basic Authorization header and returns the response body,
 * or "" on any failure. Mapp.START_ZAKAZ reads the reply in its own onPostExecute.
 */
public class YeniSifarishBackTask extends AsyncTask<String, Void, String> {

    Context ctx;

    public YeniSifarishBackTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the "newOrder" action sends a request; any other action returns "".
        if (params[0].equals("newOrder")) {
            // Nine params follow the action, in the order of these form fields. A shorter array
            // throws ArrayIndexOutOfBoundsException.
            return new HttpHandler().postForm(utils.API_URL + "order/new", "device_token", params[1],
                    "app_version", params[2], "payment_method", params[3], "order_value", params[4],
                    "order_price", params[5], "latitude", params[6], "longitude", params[7],
                    "address", params[8], "comment", params[9]);
        }
        return "";
    }
}
