/*
 * Shows a one-button dialog with a caller-supplied title and message and an image loaded from
 * UDetails.uFavoriteImg_url. The OK button only closes it.
 */
package beep.az.client.Mapp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import beep.az.client.Details.UDetails;
import beep.az.client.R;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class SOS_Dialog {

    /**
     * The second argument becomes the title text and the third the message text.
     */
    public void showDialog(Context activity, String soschagriliq, String soscontent) {

        UDetails uDetails = UDetails.getInstance(activity);

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.free_dialog);

        final ImageView img_dialog = dialog.findViewById(R.id.img_dialog);
        final TextView txt_dialog_bashliq = dialog.findViewById(R.id.txt_dialog_bashliq);
        final TextView txt_message = dialog.findViewById(R.id.txt_message);
        final TextView txt_ok = dialog.findViewById(R.id.txt_ok);

        try {
            // Both cache policies are turned off, so each display downloads the image again and
            // keeps no copy. The loading image shows while it loads and on error.
            Picasso.get().load(uDetails.uFavoriteImg_url)
                    .placeholder(R.mipmap.loading_img)
                    .error(R.mipmap.loading_img)
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(img_dialog);
        }catch (Exception e){}

        txt_dialog_bashliq.setText(soschagriliq);
        txt_message.setText(soscontent);

        // OK only dismisses; nothing is sent or stored.
        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }
}
