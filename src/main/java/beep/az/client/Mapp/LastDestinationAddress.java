/*
 * Adapts a list of LasDestionationsRowItem to rows of the given layout. Each row shows only the
 * item's name.
 */
package beep.az.client.Mapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import beep.az.client.R;

/**
 * List adapter for the suggested destinations on the map screen: one row per item showing its
 * name.
 */
public class LastDestinationAddress extends ArrayAdapter<LasDestionationsRowItem> {

    private final int resourceId;

    public LastDestinationAddress(Context context, int resourceId, List<LasDestionationsRowItem> items) {
        super(context, resourceId, items);
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and a new row is inflated only when none is given.
        // attachToRoot is false because the list adds the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        }
        // The layout passed to the constructor must contain txt_last_destination_name, or
        // findViewById returns null here.
        TextView txt_last_destination_name = convertView.findViewById(R.id.txt_last_destination_name);
        txt_last_destination_name.setText(getItem(position).getname());
        return convertView;
    }
}
