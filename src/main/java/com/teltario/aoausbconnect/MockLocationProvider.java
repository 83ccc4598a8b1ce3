/*
 * Publishes coordinates through LocationManager as a named test provider. The constructor
 * registers and enables it and records success in mCanUse; pushLocation and shutdown return at
 * once when that failed. Call order is construct, push fixes, then shutdown once to disable and
 * remove the provider.
 */
package com.teltario.aoausbconnect;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

public class MockLocationProvider {
    String providerName;
    Context ctx;
    boolean mCanUse = false;

    public MockLocationProvider(String name, Context ctx) {
        this.providerName = name;
        this.ctx = ctx;

        try {
        	LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	        // Flags: no network, satellite or cell needed, no cost, altitude, speed and bearing
	        // supported; the call throws when the app may not mock locations, leaving mCanUse
	        // false.
	        lm.addTestProvider(providerName, false, false, false, false, true,
	                true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
	        lm.setTestProviderEnabled(providerName, true);
	        mCanUse = true;
        }
        catch(Exception e) {
            e.printStackTrace();
            mCanUse = false;
        } 
        return;
    }
    
    public void pushLocation(double lat, double lon, double alt) {
        if(!mCanUse) return;
        
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        
        Location mockLocation = new Location(providerName);
        mockLocation.setLatitude(lat);
        mockLocation.setLongitude(lon);
        mockLocation.setAltitude(alt);
        mockLocation.setBearing(0f);
        mockLocation.setSpeed(0f);
        // Both the wall-clock time and the elapsed-realtime stamp are set because the framework
        // rejects a test location missing either.
        mockLocation.setTime(System.currentTimeMillis());
        mockLocation.setAccuracy(1.0f);
        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        try {
        	lm.setTestProviderLocation(providerName, mockLocation);
        }
        catch(Exception e) {
            e.printStackTrace();
            return;
        } 
    }
 
    public void shutdown() {
        if(!mCanUse) return;
        // Cleared first so a second shutdown returns early even if the removal below throws.
        mCanUse = false;
        
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        try {
        	lm.setTestProviderEnabled(providerName, false);
        	lm.removeTestProvider(providerName);
        }
        catch(Exception e) {
            e.printStackTrace();
        } 
    }
}
