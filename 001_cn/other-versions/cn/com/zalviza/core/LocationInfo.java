/*
 * Keeps only the most recent location fix and hands it once to FileCache.
 */
package cn.com.zalviza.core;

import android.util.Log;

import java.util.LinkedList;

public final class LocationInfo {
	double latitude;
	double longitude;
	double altitude;
	long time;
	boolean uploaded;
	
	private final static LinkedList<LocationInfo>pending=new LinkedList<LocationInfo>();	
	private LocationInfo(double la,double lo,double al,long ti){
		latitude=la;
		longitude=lo;
		altitude=al;
		time=ti;
		uploaded=false;
	}
	static void update(double latitude,double longitude,double altitude,long time){
		LocationInfo info=new LocationInfo(latitude,longitude,altitude,time);
		// Clearing first keeps the list at one entry, so each update replaces the previous fix
		// with one whose uploaded flag is false.
		pending.clear();
		pending.addLast(info);
	}
	/**
	 * update keeps only the newest entry, so earlier ones are never written.
	 */
	static void flush(){
		if(pending.isEmpty())
			return;		
		final LocationInfo info=pending.getLast();
		if(info==null)return;
		if(info.uploaded)return;
		Log.i("LocationInfo","Updating Location info");
		// Marked before the write, so a second flush without a new update writes nothing.
		info.uploaded=true;
		FileCache.getInstance().writeLocation(info);
	}
}
