package beep.az.client.Mapp;

import android.content.Context;
import android.os.AsyncTask;

import beep.az.client.User_DB.HttpHandler;
import beep.az.client.utils;

/**
 * Sends the changed route points of the current order as form data with a Basic Authorization
 * header and returns the response body, or "" on any failure. The reply is not used.
 */
public class UpdateSifarishBackTask extends AsyncTask<String, Void, String> {

    Context ctx;

    public UpdateSifarishBackTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the "update" action sends a request; any other action returns "".
        if (params[0].equals("update")) {
            // params are action, phone and routes. The routes text is sent exactly as the caller
            // built it.
            return new HttpHandler().postForm(utils.API_URL + "order/update", "phone", params[1], "routes", params[2]);
        }
        return "";
    }
}
