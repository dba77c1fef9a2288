/*
 * Holds the latest location fix and sends it to FileCache at most once: push replaces the stored
 * fix with a fresh unsent one, and pumpData forwards it only if it has not been sent yet.
 */
package cn.com.zalviza.core;

import android.util.Log;

import java.util.LinkedList;

/**
 * Queue of location fixes. Only the newest entry is ever sent, so push keeps no other.
 */
public class LocationInfo {

	double latitude;
	double longitude;
	double accuracy;
	long timestamp;
	boolean updated;
	private static final String TAG = "LocationInfo";
	private static final LinkedList<LocationInfo> list = new LinkedList<LocationInfo>();

	private LocationInfo(double lat,double lont,double acu,long ts){
		latitude = lat;
		longitude = lont;
		accuracy = acu;
		timestamp = ts;
		updated = false;
	}
	
	static void push(double latitude,double longitude,double accuracy,long ts){
		LocationInfo info = new LocationInfo(latitude, longitude, accuracy, ts);
		list.clear();
		list.addLast(info);
	}
	
	static void pumpData(){
		if(list.isEmpty()) return;
		LocationInfo info = list.getLast();
		if(info==null || info.updated){
			return;
		}
		Log.i(TAG,"Updating Location info");
		// Marked before sending, so later pumpData calls skip this fix until push stores a new
		// one.
		info.updated=true;
		FileCache.getInstance().pushLocationInfo(info);
	}
	
}
