/*
 * Camera backend that drives preview through the HikSdk media client rather than
 * android.hardware.Camera, rendering onto Manager.previewHolder for the index in
 * Manager.currentCameraId. The SDK handle and its media and parameter interfaces are static and
 * fetched on the first construction. previewActive keeps repeated start and stop calls from
 * reaching the SDK twice.
 */
package cn.com.zalviza.core;

import android.hardware.Camera;
import android.util.Log;

import com.hikvision.hiksdk.HikSdk;

import java.util.ArrayList;
import java.util.List;

final class CameraHik extends CameraBase{
	boolean previewing = false;
	static HikSdk.Parameter parameterApi;
	static HikSdk.MediaClient mediaClient;
	static HikSdk sdk = null;
	private CameraHik(){
		previewActive=false;
		if(sdk == null){
			sdk = HikSdk.getInstance(Manager.contentResolver);
			mediaClient = sdk.getMediaInterface();
			parameterApi = sdk.getParameterInterface();
		}
	}
	private static CameraHik instance=null;
	static CameraHik getInstance(){
		if(instance==null)instance=new CameraHik();
		return instance;
	}
	@Override
	public final void release() {		
		stopPreview();
	}
	@Override
	final boolean startPreview() {
		if(Manager.previewHolder==null){
			Log.e("CameraHik","There have no surface holder, start preview failed");
			return false;
		}
		// record_work_id is set to the current camera index on every call, even when preview is
		// already running.
		parameterApi.setStrPara("record_work_id", String.valueOf(Manager.currentCameraId.getCameraIndex()));
		if(!previewActive){
			try{				
				mediaClient.setDisplaySurface(Manager.currentCameraId.getCameraIndex(), Manager.previewHolder.getSurface());
				mediaClient.startPreview(Manager.currentCameraId.getCameraIndex());				
				previewActive=true;
				Log.i("CameraHik","Start Preview");
			}catch(Exception e){
				Log.e("CameraHik", "set PreviewDisplay failed: "+e.getMessage());
				return false;
			}			
		}else{
			Log.v("CameraHik", "already in previewing status!");
		}
		return true;		
	}

	@Override
	final boolean stopPreview() {
		if(mediaClient!=null && previewActive){
			// Stops whichever index is current at call time.
			mediaClient.stopPreview(Manager.currentCameraId.getCameraIndex());
			previewActive=false;
			Log.i("CameraHik","STOP preview");
		}		
		return true;
	}
	@Override
	final String getParameter(String keyName, int deviceCameraId,int viewSize) {
		return null;
	}

	@Override
	final List<Camera.Size> getPreviewSizes() {
		return null;
	}

	@Override
	final List<int[]> getFrameRates() {
		List<int[]>list=new ArrayList<int[]>();
		int[]rate=new int[2];
		// Returns one fixed pair with both entries 25; the SDK is not queried.
		rate[0]=rate[1]=25;
		list.add(rate);
		return list;
	}
}
