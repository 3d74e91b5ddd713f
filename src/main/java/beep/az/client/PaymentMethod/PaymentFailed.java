/*
 * Builds and shows a dialog telling the customer that a card charge of the given amount failed.
 * Its OK button starts ReturnFaildPaymentBackTask with the "register" action and the customer id,
 * then closes the dialog. Its cancel button and the back key only close it.
 */
package beep.az.client.PaymentMethod;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import beep.az.client.R;

/**
 * Tells the customer that the last card payment failed. OK asks the server to charge the amount
 * again; Cancel only closes the dialog.
 */
public class PaymentFailed {

    /**
     * Each call builds a new dialog. The amount string goes into the message as given, and
     * customerId is read only when OK is tapped.
     */
    public void showDialog(final Context ctx, String amount, final String customerId) {

        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.home_work_dialog);

        ImageView img_home_work_dialog = dialog.findViewById(R.id.img_home_work_dialog);
        TextView txt_bashliq = dialog.findViewById(R.id.txt_bashliq);
        TextView txt_message = dialog.findViewById(R.id.txt_message);
        TextView txt_ok = dialog.findViewById(R.id.txt_ok);
        TextView txt_cancel = dialog.findViewById(R.id.txt_cancel);

        img_home_work_dialog.setImageDrawable(ContextCompat.getDrawable(ctx, R.mipmap.plastic_card));
        txt_bashliq.setText("Ödəniş alınmadı");
        txt_message.setText("Bank kartınızdan son " + amount + " məbləğində ödəniş alınmadı. Borcu ödəmək üçün OK düyməsini basın.");
        txt_ok.setText("OK");
        txt_cancel.setText("İmtina");
        txt_cancel.setVisibility(View.VISIBLE);

        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request starts before the dialog is dismissed and holds ctx, not the dialog,
                // so it carries on after the dialog closes.
                new ReturnFaildPaymentBackTask(ctx).execute("register", customerId);
                dialog.dismiss();
            }
        });
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
