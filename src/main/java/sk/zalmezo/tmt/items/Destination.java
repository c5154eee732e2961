package sk.zalmezo.tmt.items;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sk.zalmezo.tmt.R;

/**
 * One destination of the current assignment, as the server sends it (message 30). Times are in
 * milliseconds, 0 while unknown; ata and atd are filled in later by the ATA/ATD pushes.
 */
public class Destination {

    public String id;
    public double lat;
    public double lng;
    public long sta;
    public long std;
    public long ata;
    public long atd;
    public String name;
    public String orderNumber;
    public byte type;

    /**
     * Adds one row for this destination to the container: name, order number, planned arrival
     * and departure, and the actual arrival once there is one. The row's tag is this destination;
     * while ata is 0 its ata field is left for ActivityTMT to write the remaining km into.
     */
    public View getView(LinearLayout container) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_destination, container, false);

        ((TextView) view.findViewById(R.id.name)).setText(this.name);
        ((TextView) view.findViewById(R.id.order_number)).setText(this.orderNumber);
        ((TextView) view.findViewById(R.id.planned)).setText(this.formatTime(this.sta) + (this.std != 0 ? " - " + this.formatTime(this.std) : ""));
        if (this.ata != 0) {
            ((TextView) view.findViewById(R.id.ata)).setText(this.formatTime(this.ata));
        }

        view.setTag(this);
        container.addView(view);
        return view;
    }

    // date and time of a time in milliseconds, empty for 0 (unknown)
    private String formatTime(long time) {
        if (time == 0) {
            return "";
        }
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
