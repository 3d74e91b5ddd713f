/*
 * Shows the user's own promo code, read from UDetails, and offers two actions on it. A tap on the
 * code copies it to the clipboard and confirms with a toast. The share label opens the system
 * chooser with the code appended to a fixed web address as plain text. The back arrow finishes the
 * activity.
 */
package beep.az.client.PromoAksiya;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import beep.az.client.Details.UDetails;
import beep.az.client.R;

public class Promo extends Activity {

    public static UDetails uDetails;

    public static String promo_title_text = "";
    public static String promo_body_text = "";
    TextView txt_promo_body, txt_promo_text, txt_promo_code, txt_promo_share;
    ImageView img_back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promo);
        uDetails = UDetails.getInstance(this);
        img_back = findViewById(R.id.img_back);
        txt_promo_body = findViewById(R.id.txt_promo_body);
        txt_promo_text = findViewById(R.id.txt_promo_text);
        txt_promo_code = findViewById(R.id.txt_promo_code);
        txt_promo_share = findViewById(R.id.txt_promo_share);


        // The code is read once, at creation; a later change in UDetails is not shown until the
        // activity is created again.
        txt_promo_code.setText(uDetails.getUPromocode());

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txt_promo_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The android.content.ClipboardManager variant is used, whose setText places
                    // plain text on the clipboard.
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(CLIPBOARD_SERVICE);

                    clipboard.setText(txt_promo_code.getText());
                    Toast.makeText(Promo.this, "Kopyalandı", Toast.LENGTH_SHORT).show();
                }catch (Exception e){}
            }
        });
        txt_promo_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The link is built from the text the code view currently shows, which is the
                    // UDetails value read in onCreate.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://taxi-app.example/" + txt_promo_code.getText());
                    sendIntent.setType("text/plain");

                    // createChooser makes the system show the app picker on every share instead of
                    // using a remembered default app.
                    Intent shareIntent = Intent.createChooser(sendIntent, "Share via");
                    startActivity(shareIntent);
                }catch (Exception e){}
            }
        });

    }
}
