/*
 * Holds a latitude, a longitude, an optional time and a label as a message attachment. It turns
 * them into a geo: view intent and judges freshness against a 15-second age limit.
 */
package com.valtenia.ssms.domain;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import java.net.URLEncoder;
import java.util.Locale;

public class LocationAttachment implements MessageAttachment
{
    private static final long LOCATION_MAX_AGE = 15000; // 15 Seconds
    private static final String TAG = LocationAttachment.class.getName();

    private double latitude;
    private double longitude;
    private long createdTime;
    private String positionLabel = "";

    /**
     * Leaves createdTime at 0, so isRecent() is false for such an attachment.
     */
    public LocationAttachment(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LocationAttachment(Location location)
    {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.createdTime = location.getTime();
    }

    public Location asLocation()
    {
        Location location = new Location((String)null);
        location.setLatitude(this.latitude);
        location.setLongitude(this.longitude);
        return location;
    }

    public double getLatitude() { return this.latitude; }
    public double getLongitude() { return this.longitude; }

    @Override
    public Intent buildExternalIntent()
    {
        Intent mapsViewIntent = new Intent();
        mapsViewIntent.setAction(Intent.ACTION_VIEW);
        // Locale.ENGLISH keeps a dot as the decimal separator so the URI parses; %f prints six
        // decimals, e.g. 52.5 becomes 52.500000.
        String url = String.format(
                Locale.ENGLISH,
                "geo:%f,%f?q=%f,%f(%s)",
                latitude, longitude, latitude, longitude, positionLabel);
        mapsViewIntent.setData(Uri.parse(url));
        return mapsViewIntent;
    }

    public void setLabel(String positionLabel)
    {
        // The label is URL-encoded before it goes into the query; a null label keeps the previous
        // value.
        if (positionLabel != null)
            this.positionLabel = URLEncoder.encode(positionLabel);
    }

    public boolean isRecent()
    {
        return isRecent(this.createdTime);
    }

    public static boolean isRecent(Location l)
    {
        return isRecent(l.getTime());
    }

    public static boolean isRecent(long time)
    {
        // E.g. a fix 10000 ms old is recent and one 20000 ms old is not; a time in the future
        // gives a negative age and counts as recent.
        return System.currentTimeMillis() - time <= LOCATION_MAX_AGE;
    }
}
