/*
 * Takes a single location reading when constructed. It reads the last known fix of the network and
 * GPS providers, and registers itself for updates from each enabled provider, so later fixes
 * replace that reading through onLocationChanged. Callers check canGetLocation before reading the
 * coordinates. They call stopUsingGPS to unregister, and showSettingsAlert offers the system
 * location settings.
 */
package com.pelleren.samsung.af.newconcepts.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.util.LogUtil;

/**
 * One-shot location from the platform's LocationManager, read when it is constructed. It must
 * be built on a thread with a Looper (the main thread), because it also asks for updates.
 */
public class GPSTracker implements LocationListener {

    private final String TAG = GPSTracker.class.getName();

    // at most one update a minute, with no minimum distance
    private static final long MIN_TIME_BW_UPDATES = 60000;
    /**
     * Zero means distance never holds back an update, so only the time interval limits them.
     */
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    private final Context mContext;
    private LocationManager locationManager;
    /**
     * Holds the latest fix from either the first read or a later update, and stays null until one
     * exists.
     */
    private Location location;
    private boolean canGetLocation = false;
    /**
     * These stay 0 until a fix arrives, so 0,0 is what the getters return when no location is
     * known.
     */
    private double latitude = 0;
    private double longitude = 0;

    public GPSTracker(Context context) {
        this.mContext = context;
        // Runs in the constructor, so updates start as soon as the object exists, on the
        // constructing thread's Looper.
        getLocation();
    }

    private boolean hasPermission() {
        // Below API 23 permissions are granted at install, so the runtime check is skipped there;
        // either the fine or the coarse location permission is enough.
        return Build.VERSION.SDK_INT < 23
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the last known fix of the network provider, then of GPS (a GPS fix wins), and asks
     * both enabled providers for updates. Without a location permission nothing is asked.
     */
    private void getLocation() {
        try {
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // Without the service or a permission, location stays null and canGetLocation stays
            // false, because this return also skips the block at the end.
            if (locationManager == null || !hasPermission()) {
                return;
            }

            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // A provider that is switched off is neither read nor registered.
            if (isNetworkEnabled) {
                Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (last != null) {
                    location = last;
                }
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            }
            if (isGPSEnabled) {
                Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null) {
                    location = last;
                }
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            }
        } catch (SecurityException e) {
            LogUtil.LogE(TAG, "getLocation|SecurityException := " + e.toString());
        } catch (Exception e) {
            LogUtil.LogE(TAG, "getLocation|Exception := " + e.toString());
        }

        // Reached after either catch, but not after the early return above.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            canGetLocation = true;
        }
    }

    /**
     * Removes this tracker's location updates.
     */
    public void stopUsingGPS() {
        // The permission check repeats the one in getLocation, and the null test covers the case
        // where no service was found.
        if (locationManager != null && hasPermission()) {
            try {
                locationManager.removeUpdates(GPSTracker.this);
            } catch (SecurityException e) {
                LogUtil.LogE(TAG, "stopUsingGPS|SecurityException := " + e.toString());
            }
        }
    }

    public double getLatitude() {
        // The current fix is read on every call, so a fix set by onLocationChanged is picked up;
        // with no fix the stored 0 is returned.
        if (location != null) {
            latitude = location.getLatitude();
        }
        return latitude;
    }

    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }
        return longitude;
    }

    /**
     * True when a provider was enabled and a location was obtained.
     */
    public boolean canGetLocation() {
        return this.canGetLocation;
    }

    /**
     * Offers the location settings screen.
     */
    public void showSettingsAlert() {
        // A dialog needs a window to attach to, so mContext has to be an Activity for show to
        // succeed.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(R.string.gps_enable_title);
        alertDialog.setMessage(mContext.getString(R.string.gps_enable));
        alertDialog.setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (!(mContext instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                mContext.startActivity(intent);
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Null updates are ignored, so the previous fix stays.
        if (loc != null) {
            location = loc;
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
            canGetLocation = true;
        }
    }

    /**
     * Provider changes are not acted on, and canGetLocation and the stored fix are not reset when
     * a provider is turned off.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
