package beep.az.client.MyPage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import beep.az.client.Details.UDetails;
import beep.az.client.User_DB.HttpHandler;
import beep.az.client.utils;

/**
 * Sends the customer's names, language, home and work addresses and FCM id, as held in UDetails,
 * to customer/update. UDetails.LoadData starts this task, so it must not reload the details itself.
 */
public class MyDetailsBackTask extends AsyncTask<String, Void, String> {

    Context ctx;

    public MyDetailsBackTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the "register" action sends a request; any other action returns "".
        if (params[0].equals("register")) {
            UDetails uDetails = UDetails.getInstance(ctx);
            // The details are read when the task runs, not when it was started.
            return new HttpHandler().postForm(utils.API_URL + "customer/update",
                    "firstname", uDetails.getFirstName(),
                    "lastname", uDetails.getLastName(),
                    "language", String.valueOf(uDetails.getULanguage()),
                    "home_name", uDetails.getEvAddressName(),
                    "home_lat", String.valueOf(uDetails.getEvAddressLatitude()),
                    "home_lng", String.valueOf(uDetails.getEvAddressLongitude()),
                    "work_name", uDetails.getIshAddressName(),
                    "work_lat", String.valueOf(uDetails.getIshAddressLatitude()),
                    "work_lng", String.valueOf(uDetails.getIshAddressLongitude()),
                    "fcm_registered_id", uDetails.getUfcm_registered_id());
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        // The reply is only logged, and UDetails is not updated from it.
        Log.d("o-customer-update", result);
    }
}
