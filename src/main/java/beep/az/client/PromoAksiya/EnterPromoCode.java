/*
 * Lets the user type a promo code and submit it. A tap on the send label checks the code's length,
 * then starts a PromoSendBackTask with the user's phone and the code; that task's result handler
 * shows the outcome and may enable the label again. The back arrow closes the screen without
 * sending anything.
 */
package beep.az.client.PromoAksiya;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import beep.az.client.Details.UDetails;
import beep.az.client.R;

public class EnterPromoCode extends Activity {
    /**
     * Static, so each onCreate sets it again and it holds the last instance returned by
     * UDetails.getInstance.
     */
    public static UDetails uDetails;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_promo_code);
        uDetails = UDetails.getInstance(this);
        final ImageView imgBack = findViewById(R.id.img_back);
        final EditText edit_promo = findViewById(R.id.edit_promo);
        final TextView txt_promo_send = findViewById(R.id.txt_promo_send);

        edit_promo.requestFocus();

        txt_promo_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only codes of six or more characters are sent: "ABC12" (5) gets the inline
                // error, while "ABC123" (6) starts the request.
                if (edit_promo.getText().length() > 5){
                    // The argument order must match PromoSendBackTask.doInBackground: the action
                    // name first, then the phone, then the code.
                    new PromoSendBackTask(EnterPromoCode.this).execute("promosend", uDetails.getUPhone(), edit_promo.getText().toString());
                    // The send button stays disabled after one tap, so a second request cannot be
                    // started from this screen while it stays open, unless the request fails.
                    txt_promo_send.setEnabled(false);
                }else{
                    edit_promo.setError("Promo kodu daoğru daxil etdiyinizdən əmin olun.");
                }
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
