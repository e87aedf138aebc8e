/*
 * Runnable that opens a map location through a VIEW intent. With finite coordinates it builds a
 * geo: URI that places a labelled pin. When either coordinate is NaN or infinite, it searches on
 * the query text instead. If starting that intent throws, it builds a web map URL the same way and
 * tries it, then gives up quietly if that fails too.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;

import cz.solvaren.app.MainActivity;

public final class GeoIntentLauncher implements Runnable {

    public final MainActivity activity;
    public final double latitude;
    public final double longitude;
    public final String label;
    public final String query;

    public GeoIntentLauncher(MainActivity activity, double latitude, double longitude, String label, String query) {
        this.activity = activity;
        this.latitude = latitude;
        this.longitude = longitude;
        this.label = label;
        this.query = query;
    }

    @Override
    public void run() {
        Uri geoUri;
        MainActivity activity = this.activity;
        // Non-finite coordinates become a text search centred at 0,0; for example latitude NaN
        // with query "Main St 1" gives geo:0,0?q=Main%20St%201.
        if (!Double.isFinite(this.latitude) || !Double.isFinite(this.longitude)) {
            geoUri = Uri.parse("geo:0,0?q=" + Uri.encode(this.query));
        } else {
            // An empty label uses the query as the pin title; label must be non-null, since
            // isEmpty is called on it.
            String title = this.label.isEmpty() ? this.query : this.label;
            geoUri = Uri.parse("geo:" + this.latitude + "," + this.longitude + "?q=" + Uri.encode(this.latitude + "," + this.longitude + "(" + title + ")"));
        }
        // When no app can handle the geo URI, startActivity throws, and that is what moves control
        // to the web fallback.
        try {
            Intent mapIntent = new Intent("android.intent.action.VIEW", geoUri);
            activity.startActivity(mapIntent);
        } catch (Exception primary) {
            try {
                String fallback = Double.isFinite(this.latitude) && Double.isFinite(this.longitude)
                        ? "https://www.openstreetmap.org/?mlat=" + Uri.encode(String.valueOf(this.latitude)) + "&mlon=" + Uri.encode(String.valueOf(this.longitude)) + "#map=17/" + this.latitude + "/" + this.longitude
                        : "https://www.google.com/maps/search/?api=1&query=" + Uri.encode(this.query);
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(fallback));
                activity.startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }
}
