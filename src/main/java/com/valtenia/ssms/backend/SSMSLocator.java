/*
 * Finds one recent device location and hands it to the subclass through onLocationFound.
 * requestLocation first compares the last known fix of every enabled provider. If one is recent,
 * it is reported at once; otherwise listeners are registered on all enabled providers. The first
 * recent fix received is then reported and updates are removed. If no usable provider is enabled,
 * onProvidersUnavailable is called instead, and removeListener cancels any pending updates.
 */
package com.valtenia.ssms.backend;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.valtenia.ssms.domain.LocationAttachment;
import com.valtenia.ssms.utils.Log;

import java.util.List;

public abstract class SSMSLocator implements LocationListener {
    private static final String TAG = SSMSLocator.class.getName();

    private LocationManager manager = null;
    private Location location = null;

    public SSMSLocator(Context mContext) {
        manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void removeListener() {
        if (manager != null) {
            manager.removeUpdates(this);
        }
    }

    public abstract void onLocationFound(Location location);
    public abstract void onProvidersUnavailable();

    public void requestLocation() {
        for (String provider : getAvailableProviders()) {
            Location lastKnownLocation = manager.getLastKnownLocation(provider);
            // Keeps the best of the providers' last known fixes in the location field, which
            // onLocationChanged later compares against.
            this.location = better(this.location, lastKnownLocation);
        }

        if (this.location == null) {
            requestUpdates();
        } else {
            onLocationFound(this.location);
        }
    }

    private void requestUpdates() {
        if (isEmptyProviders()) {
            onProvidersUnavailable();
        } else {
            List<String> providers = getAvailableProviders();
            Log.d(TAG, "Request updates...");
            for (String provider : providers) {
                // A minimum time and distance of zero ask for every update; the first valid one
                // ends the request.
                manager.requestLocationUpdates(provider, 0, 0, this);
            }
        }
    }

    public boolean isEmptyProviders() {
        List<String> providers = getAvailableProviders();
        // A device whose only enabled provider is "passive" counts as having none, so
        // onProvidersUnavailable is called instead of registering listeners.
        return providers.isEmpty() || (providers.size() == 1 && providers.get(0).equals("passive"));
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            Log.d(TAG, "Location found");
            synchronized (this) {
                // The new fix replaces the stored one only if it is recent and at least as
                // accurate. A stale fix leaves the field unchanged, and nothing is reported while
                // the field is still null.
                this.location = better(this.location, location);
            }
            if (this.location != null) {
                onLocationFound(this.location);
                removeListener();
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Disabling any single provider stops updates from all of them.
        removeListener();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * If one side is null or not recent, the other is kept only when recent. If both are recent,
     * the smaller accuracy radius wins, and ties go to b.
     */
    private Location better(Location a, Location b) {
        // get better location of two
        if (!valid(a)) {
            return valid(b) ? b : null;
        } else if (!valid(b)) {
            return a;
        } else {
            return a.getAccuracy() < b.getAccuracy() ? a : b;
        }
    }

    private boolean valid(Location location) {
        // Recency is decided by LocationAttachment.isRecent.
        return location != null && LocationAttachment.isRecent(location);
    }

    private List<String> getAvailableProviders() {
        return manager.getProviders(true);
    }
}
