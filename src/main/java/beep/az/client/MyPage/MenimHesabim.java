/*
 * Shows the profile tab. One click listener sends each row to address editing, the secure login
 * dialog, the language change or log out. Name and phone are read from the shared UDetails once,
 * when the view is created. A language change is saved to preferences before the app restarts.
 */
package beep.az.client.MyPage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import beep.az.client.BottomMenu.BottomM;
import beep.az.client.Details.UDetails;
import beep.az.client.R;
import beep.az.client.db_Address_update.MyAddresses;

/**
 * Profile tab: the customer's name and phone, the home and work addresses, the secure login
 * switch, the app language (1 az, 2 ru, 3 en in the "u_details" preferences) and log out.
 */
public class MenimHesabim extends Fragment {
    Context context;
    /**
     * Static and reassigned on each onCreateView, so it holds the instance from the last time the
     * view was created.
     */
    public static UDetails uDetails;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menim_hesabim, container, false);
        context = getActivity();
        uDetails = UDetails.getInstance(context);

        TextView txt_name = view.findViewById(R.id.txt_name);
        TextView txt_phone = view.findViewById(R.id.txt_phone);
        // A missing first or last name would be shown as the text "null".
        txt_name.setText(uDetails.getFirstName() + " " + uDetails.getLastName());
        txt_phone.setText(uDetails.getUPhone());

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.txt_home:
                        OPEN_ADDRESS(0);
                        break;
                    case R.id.txt_work:
                        OPEN_ADDRESS(1);
                        break;
                    case R.id.txt_secure:
                        new FingerPrintViewDialog(context).show();
                        break;
                    case R.id.txt_lang_az:
                        SET_LANGUAGE(1);
                        break;
                    case R.id.txt_lang_ru:
                        SET_LANGUAGE(2);
                        break;
                    case R.id.txt_lang_en:
                        SET_LANGUAGE(3);
                        break;
                    case R.id.txt_logout:
                        BottomM.LogOut();
                        break;
                }
            }
        };
        // Every row gets the same listener, and the switch above tells them apart by view id. An
        // id listed here without a matching case would do nothing.
        int[] rows = {R.id.txt_home, R.id.txt_work, R.id.txt_secure, R.id.txt_lang_az, R.id.txt_lang_ru, R.id.txt_lang_en, R.id.txt_logout};
        for (int row : rows) {
            view.findViewById(row).setOnClickListener(listener);
        }
        return view;
    }

    /**
     * type 0 edits the home address, 1 the work address.
     */
    public void OPEN_ADDRESS(int type) {
        // ish_ev is set before startActivity so MyAddresses starts with the chosen slot.
        MyAddresses.ish_ev = type;
        startActivity(new Intent(context, MyAddresses.class));
    }

    /**
     * Stores the language and restarts the app so BottomM applies the new locale.
     */
    public void SET_LANGUAGE(int language) {
        // Valid values are 1, 2 and 3. apply updates the in-memory preferences right away, so the
        // restarted app reads the new language even before the disk write ends.
        SharedPreferences.Editor editor = context.getSharedPreferences("u_details", Context.MODE_PRIVATE).edit();
        editor.putInt("language", language);
        editor.apply();
        BottomM.restartapp();
    }
}
