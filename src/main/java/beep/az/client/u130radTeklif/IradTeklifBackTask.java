package beep.az.client.u130radTeklif;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import beep.az.client.User_DB.HttpHandler;
import beep.az.client.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the customer's feedback text about an order and shows the server's message.
 */
public class IradTeklifBackTask extends AsyncTask<String, Void, String> {

    Context ctx;

    public IradTeklifBackTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the "register" action sends a request; any other action returns "".
        if (params[0].equals("register")) {
            // With "register", the caller must pass three arguments: the action, the feedback text
            // and the order id.
            return new HttpHandler().postForm(utils.API_URL + "feedback", "description", params[1], "order_id", params[2]);
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // A reply without "message" shows an empty toast; an empty reply fails to parse and is
            // only logged.
            Toast.makeText(ctx, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
