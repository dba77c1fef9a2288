/*
 * Camera implementation backed by the HikSdk, driving preview through the SDK's media client and
 * parameter interface instead of android.hardware.Camera. The SDK and both interfaces are static
 * and are obtained on the first construction using Manager's content resolver. Every device call
 * addresses the camera by Manager.cameraId's value. The Camera accessors, takePicture and
 * getSupportedPictureSizes return null, and the frame rate is reported as a fixed 25 fps.
 */
package cn.com.zalviza.core;

import android.hardware.Camera;
import android.util.Log;

import com.hikvision.hiksdk.HikSdk;

import java.util.ArrayList;
import java.util.List;

final class HikCamera extends ACamera {

	private static final String TAG = "CameraHik";
	
	static HikCamera getSingleton() {
		if (HikCamera.instance == null) {
			HikCamera.instance = new HikCamera();
		}
		return HikCamera.instance;
	}
	
	private HikCamera() {
		this.previewing = false;
		// Static fields outlive any instance, so the SDK is fetched only once.
		if (HikCamera.hikSdk == null) {
			HikCamera.hikSdk = HikSdk.getInstance(Manager.contentResolver);
			HikCamera.mediaClient = HikCamera.hikSdk.getMediaInterface();
			HikCamera.parameter = HikCamera.hikSdk.getParameterInterface();
		}
	}
	
	
	boolean needReset = false;

	static HikSdk hikSdk = null;
	static HikSdk.MediaClient mediaClient = null;
	static HikSdk.Parameter parameter = null;
	
	private static HikCamera instance = null;
	
	Camera getCamera() {
		return null;
	}

	Camera unlockCamera() {
		return null;
	}

	Camera lockCamera() {
		return null;
	}
	
	@Override
	public void doRelease() {
		this.stopPreview();
	}
	
	@Override
	boolean startPreview() {
		if (null==Manager.surfaceHolder) {
			Log.e(TAG, "There have no surface holder, start preview failed");
			return false;
		}
		
        // The record work id parameter is set on every call, even when preview is already running.
        this.parameter.setStrPara("record_work_id", String.valueOf(Manager.cameraId.getValue()));
        
		// previewing guards against starting preview twice; a failed start leaves it false.
		if (this.previewing == false) {
			try {
	            this.mediaClient.setDisplaySurface(Manager.cameraId.getValue(), Manager.surfaceHolder.getSurface());
				this.mediaClient.startPreview(Manager.cameraId.getValue());
				this.previewing = true;
				Log.i(TAG, "Start Preview");
			} catch (Exception e) {
				Log.e(TAG, "set PreviewDisplay failed: "+e.getMessage());
				return false;
			}
		} else {
			Log.v(TAG, "already in previewing status!");
		}
		return true;
	}

	@Override
	boolean stopPreview() {
		// Stopping does nothing unless preview was started, and it reports success either way.
		if (null != this.mediaClient && this.previewing == true) {
			this.mediaClient.stopPreview(Manager.cameraId.getValue());
			this.previewing = false;
			Log.i(TAG, "STOP preview");
		}
		return true;
	}

	@Override
	String takePicture(String path, int photo_width, int photo_height) {
		return null;
	}

	@Override
	List<Camera.Size> getSupportedPictureSizes() {
		return null;
	}

	@Override
	List<int[]> getSupportedFps() {
		// A single range whose min and max are equal, {25, 25}.
		List<int[]> list = new ArrayList<int[]>();
		int[]fps_range = new int[2];
		int hikfps = 25;
		fps_range[0] = hikfps;
		fps_range[1] = hikfps;
		list.add(fps_range);
		return list;
	}

	private String flashMode;
	private int cameraMode;
	
	@Override
	void setCameraParameters() {
		Log.d(TAG, "cameraId is: " + Manager.cameraId);
		// Only camera 0 reads the flashlight setting and SDK parameter 81; both values are stored
		// and logged.
		if (Manager.cameraId.getValue() == 0)
		{
                this.flashMode = HikCamera.parameter.getStrPara("flashlight");
				Log.d(TAG, "flashMode is: " + this.flashMode);

	            this.cameraMode = HikCamera.mediaClient.getParameter(Manager.cameraId.getValue(), 81);
	            Log.d(TAG, "cameraMode is: " + this.cameraMode);
		}
	}
	
	static ACamera getInstance() {
		return getSingleton();
	}
}
