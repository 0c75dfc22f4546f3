/*
 * Records the device's location in preferences and re-arms itself every thirty minutes. Each start
 * loads the saved coordinates, seeds them from any provider's last known fix if nothing is saved,
 * and asks for GPS updates. It then schedules the next start with an alarm. The first GPS fix is
 * saved, updates are removed, and the service stops until the alarm starts it again.
 */
package com.dalratix.policetracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.net.URLConnection;
import java.util.List;

public class PoliceService extends Service 
{
	URLConnection conServlet;
	LocationManager locationManager;
	Handler handler;
	GPSLocationListener locationListener;
	/**
	 * Set only from saved preferences at the start of each command; later fixes update preferences
	 * but not these fields.
	 */
	public static double latitude=0;
	public static double longitude=0;
	
	private void saveLatitudeAndLongitude(double current_latitude,double current_longitude) 
	{
		SharedPreferences.Editor editor = MyPreferences.getInstance(this).getEditor();
		editor.putFloat(MyPreferences.LATITUDE, (float) current_latitude);			
		editor.putFloat(MyPreferences.LONGITUDE, (float) current_longitude);				
		editor.commit();		
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		handleCommand(intent, startId);
		// START_STICKY asks the system to restart the service if it is killed while waiting for a
		// fix.
		return START_STICKY;
	}
	
	private void handleCommand(Intent intent, int startId) 
	{
		Log.d(PoliceMap.POLICE_TAG, "Service started");
		
		SharedPreferences settings=MyPreferences.getInstance(this).getSharedPreferences();
		latitude=settings.getFloat(MyPreferences.LATITUDE, 0);
		longitude=settings.getFloat(MyPreferences.LONGITUDE, 0);
		
		
		// 0,0 is the default read when nothing is saved, so it is treated as having no position
		// yet.
		if(latitude==0 && longitude==0)
		{
			// false includes disabled providers, so a stale fix from any provider can seed the
			// position.
			Location l=getLastKnownLocation(false);
			
			if(l!=null)
				saveLatitudeAndLongitude(l.getLatitude(),l.getLongitude());
		}
		
		if(locationListener==null)
			locationListener=new GPSLocationListener();
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// A minimum time of 0 and a distance of 1 metre mean the first available fix triggers the
		// listener.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1, locationListener);	
		
		int minutes_update=getUpdateTime();
		
		// The alarm is scheduled whether or not a fix arrives, so the cycle continues without GPS.
		launchAnother(minutes_update);
	}

	class GPSLocationListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location) 
		{
			if(location != null) 
            {
				// Updates are removed before saving so that only one fix is handled per start.
				locationManager.removeUpdates(locationListener);
                
                double current_latitude = location.getLatitude();
                double current_longitude = location.getLongitude(); 
                
                saveLatitudeAndLongitude(current_latitude,current_longitude);
                
                locationManager.removeUpdates(locationListener);              
                
                // Stops the service; the pending alarm starts it again later.
                stopSelf();
            }
		}

		@Override
		public void onProviderDisabled(String provider) 
		{}

		@Override
		public void onProviderEnabled(String provider) 
		{}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{}
		
	}
	
		

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// locationManager is null if the service is destroyed before any command ran.
		if(locationManager!=null)
			locationManager.removeUpdates(locationListener);
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	private Location getLastKnownLocation(boolean enabledProvidersOnly)
    {
    LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    List<String> providers = lm.getProviders(enabledProvidersOnly);

    for (String provider : providers) {
        Location l = lm.getLastKnownLocation(provider);
        if (l != null)
        return l;
    }

    return null;
    }
	
	private int getUpdateTime() 
	{
		return 30;
	}
	
	
	private void launchAnother(int minutos_siguiente) 
	{
		Intent newintent = new Intent(this, getClass());     
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each set replaces
		// the previous alarm instead of adding another.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, newintent, PendingIntent.FLAG_UPDATE_CURRENT);
		long fecha_actual_milis = System.currentTimeMillis();
		
		// The long literal makes the product 64-bit; for 30 minutes it is 30*60*1000 = 1,800,000
		// ms.
		long milis_siguiente= minutos_siguiente*60*1000L;
		long fecha_siguiente_milis=fecha_actual_milis+milis_siguiente;					
		
		AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
	    // RTC uses wall-clock time and does not wake a sleeping device, so the start waits until
	    // the device is awake.
	    alarm.set(AlarmManager.RTC, fecha_siguiente_milis, pendingIntent );		
	}	
	
}
