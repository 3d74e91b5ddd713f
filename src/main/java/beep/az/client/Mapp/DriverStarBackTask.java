package beep.az.client.Mapp;

import android.content.Context;
import android.os.AsyncTask;

import beep.az.client.User_DB.HttpHandler;
import beep.az.client.utils;

/**
 * Sends the rating, comment and tip for a finished order as form data with a Basic Authorization
 * header and returns the response body, or "" on any failure. The reply is not used.
 */
public class DriverStarBackTask extends AsyncTask<String, Void, String> {

    Context ctx;

    public DriverStarBackTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the "star" action sends a request; any other action returns "".
        if (params[0].equals("star")) {
            // params are action, order id, star, description and tip, in that order. A shorter
            // array throws ArrayIndexOutOfBoundsException.
            return new HttpHandler().postForm(utils.API_URL + "order/star", "order_id", params[1], "star", params[2], "description", params[3], "tip", params[4]);
        }
        return "";
    }
}
