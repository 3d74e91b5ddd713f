/*
 * Asks the server for a card-saving page for one customer and opens it. doInBackground posts
 * customer_id, and onPostExecute, on the main thread, opens InnerBrowser with the returned url
 * when the status is "true".
 */
package beep.az.client.PaymentMethod;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import beep.az.client.User_DB.HttpHandler;
import beep.az.client.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for a card-saving page for the customer (customer_id) and opens the returned
 * url in InnerBrowser.
 */
public class CardSaveBackTask extends AsyncTask<String, Void, String> {

    Context ctx;

    public CardSaveBackTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the "register" action sends a request; any other action returns "".
        if (params[0].equals("register")) {
            // params[1] is the customer id, sent as text.
            return new HttpHandler().postForm(utils.API_URL + "card/save", "customer_id", params[1]);
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // An empty reply throws JSONException, so it only prints a stack trace and shows no
            // toast.
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.optString("status").equals("true")) {
                Intent intent = new Intent(ctx, InnerBrowser.class);
                // Opens InnerBrowser with type 2, the url from the reply and a title.
                intent.putExtra("type", 2);
                intent.putExtra("URL", jsonObject.optString("url"));
                intent.putExtra("activity_name", "Bank kartı");
                ctx.startActivity(intent);
            } else {
                // Shown when status is anything other than "true", including when it is missing.
                Toast.makeText(ctx, "Diqqət ! Uğursuz əməliyyat", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
