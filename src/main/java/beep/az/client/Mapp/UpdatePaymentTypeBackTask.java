package beep.az.client.Mapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import beep.az.client.User_DB.HttpHandler;
import beep.az.client.utils;

/**
 * Stores the customer's pay type (0 cashback, 1 cash, 2 bank card) on the server. The callers have
 * already updated the screen and UDetails, so the reply is only logged.
 */
public class UpdatePaymentTypeBackTask extends AsyncTask<String, Void, String> {

    Context ctx;

    public UpdatePaymentTypeBackTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the "register" action sends a request; any other action returns "".
        if (params[0].equals("register")) {
            // params are action, customer id and pay type. A failed save shows only in the log.
            return new HttpHandler().postForm(utils.API_URL + "payment/type", "customer_id", params[1], "pay_type", params[2]);
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("o-payment-type", result);
    }
}
