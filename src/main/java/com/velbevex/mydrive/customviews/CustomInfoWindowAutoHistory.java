/*
 * Supplies the inner contents of map info windows for history points. Each marker must carry a
 * HistoryData object as its tag, which is read when the window opens. Its speed, formatted
 * date-time and address are shown inside the map's default window frame.
 */
package com.velbevex.mydrive.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velbevex.mydrive.R;
import com.velbevex.mydrive.rest.model.history.HistoryData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;

public class CustomInfoWindowAutoHistory implements GoogleMap.InfoWindowAdapter {
    private Context context;
    /**
     * Day.month.year with 24-hour time; this one instance is shared by every marker.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    public CustomInfoWindowAutoHistory(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the default window frame and makes the map call getInfoContents for
        // the inner view.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.device_auto_history_infowindow, null);

        TextView dateText = view.findViewById(R.id.historybox_date_text);
        TextView addressText = view.findViewById(R.id.historybox_adress_text);
        TextView speedText = view.findViewById(R.id.historybox_speed_value_text);

        //HistoryData verisini tag'da tutuyoruz
        HistoryData historyData = (HistoryData) marker.getTag();

        speedText.setText(String.valueOf(historyData.getSpeed()));
        dateText.setText(dateFormat.format(historyData.dateTime));
        addressText.setText(historyData.getAddress());

        return view;
    }
}
