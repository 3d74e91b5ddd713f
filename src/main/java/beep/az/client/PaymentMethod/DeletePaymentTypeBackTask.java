package beep.az.client.PaymentMethod;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import beep.az.client.Details.UDetails;
import beep.az.client.User_DB.HttpHandler;
import beep.az.client.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes the saved bank card with the given id and reloads the customer details on success.
 */
public class DeletePaymentTypeBackTask extends AsyncTask<String, Void, String> {

    Context ctx;
    /**
     * The card id; the caller also passes it as the second argument, which is what is sent.
     */
    public String id;

    public DeletePaymentTypeBackTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the "delete_pay_card" action sends a request; any other action returns "".
        if (params[0].equals("delete_pay_card")) {
            return new HttpHandler().postForm(utils.API_URL + "card/delete", "id", params[1]);
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // An empty reply, which every action but delete_pay_card gives, fails to parse here
            // and is only logged.
            JSONObject jsonObject = new JSONObject(result);
            // optString gives "" for a missing key, so only a status that reads "true", as a
            // string or a boolean, counts as deleted.
            if (jsonObject.optString("status").equals("true")) {
                Toast.makeText(ctx, "Kart silindi", Toast.LENGTH_SHORT).show();
                UDetails.getInstance(ctx).LoadData();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
