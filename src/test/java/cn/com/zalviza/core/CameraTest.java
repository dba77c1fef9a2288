/*
 * Drives Manager's camera calls against Robolectric's shadow Camera and checks what the shadow
 * recorded. Each test starts from preview(), which registers a back and a front camera, inits
 * Manager on a fresh Activity with a RecordingHandler, and clears state an earlier test may have
 * left in Manager's statics; tearDown then stops the preview. Assertions read the camera through
 * camera(), which extracts the shadow of whichever camera Manager holds at that moment, so it is
 * called after startPreview has opened one. Events Manager reports, such as a saved picture, are
 * awaited from the handler by their prefix.
 */
package cn.com.zalviza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/** Cameras, preview, formats, camera controls and photos through Manager on Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Collects the events Manager reports; pictureIsTakenToTheAppsFolder awaits the saved
     * picture's path from it.
     */
    private final RecordingHandler handler = new RecordingHandler();
    private Activity activity;
    private SurfaceView view;

    @Before
    public void setUp() {
        view = preview(handler);
        // The view was built on the Activity that Manager was initialised with, so the test
        // reaches the same app directories through it.
        activity = (Activity) view.getContext();
    }

    /** Two cameras, Manager on a new Activity with handler, a preview surface, 30 fps and 640x480; returns the surface. */
    static SurfaceView preview(AHandler handler) {
        // The switch test relies on these ids: the front camera is opened as 1 and the back camera
        // as 0.
        ManagerTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ManagerTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Manager.init(activity, handler);
        Manager.recordMode = null; // a hardware mode left by an earlier test would preview through EGL
        Manager.stopPreview(); // releases a camera an earlier test left, so the back camera is picked
        SurfaceView view = new SurfaceView(activity);
        Manager.setPreviewSurface(view);
        // Both ends are 30 here; fpsRangeIsAppliedToTheRunningPreview later widens the range to
        // 10..30 while previewing.
        Manager.setVideoFpsRange(30, 30);
        assertTrue(Manager.setVideoResolution(640, 480));
        return view;
    }

    @After
    public void tearDown() {
        // Stopping after each test releases the camera, so the next preview() starts with none
        // held.
        Manager.stopPreview();
    }

    /**
     * Returns the shadow of the camera held at the call; after a switch or reopen it must be
     * called again to see the new camera.
     */
    static ShadowCamera camera() {
        return Shadow.extract(Manager.getCamera());
    }

    @Test
    public void camerasAreListedChosenAndSwitched() {
        assertTrue(Manager.inQuireCameras().containsAll(Arrays.asList(Manager.CameraID.CAMERA_BACK, Manager.CameraID.CAMERA_FRONT)));
        assertTrue(Manager.setCameraId(Manager.CameraID.CAMERA_FRONT));
        assertEquals(Manager.CameraID.CAMERA_FRONT, Manager.getCurrentCameraId());
        assertTrue(Manager.startPreview());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // Switching while previewing reopens the camera: the back camera (id 0) becomes the last
        // opened and the preview keeps running on it.
        assertTrue(Manager.switchCamera(Manager.CameraID.CAMERA_BACK));
        assertEquals(Manager.CameraID.CAMERA_BACK, Manager.getCurrentCameraId());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(camera().isPreviewing());
    }

    @Test
    public void cameraIsNotChosenWhilePreviewingOrRecording() {
        assertTrue(Manager.startPreview());
        // A camera choice is refused while the preview runs, and refused again below while a
        // recording is only paused.
        assertFalse(Manager.setCameraId(Manager.CameraID.CAMERA_FRONT));
        assertTrue(Manager.startRecord(RecordMode.SwOnlyVideo, 256000, false, false, null, null));
        assertTrue(Manager.pauseRecord()); // the camera is let go while paused; the recorder still records
        assertFalse(Manager.setCameraId(Manager.CameraID.CAMERA_FRONT));
        assertTrue(Manager.stopRecord());
        // Neither refused call changed the choice, so the back camera picked during setup remains
        // current.
        assertEquals(Manager.CameraID.CAMERA_BACK, Manager.getCurrentCameraId());
    }

    @Test
    public void previewRunsOnTheSurfaceAndStops() {
        Manager.setPreviewSize(640, 480);
        assertTrue(Manager.startPreview());
        assertTrue(Manager.isPreviewing());
        ShadowCamera camera = camera();
        assertTrue(camera.isPreviewing());
        // The preview is attached to the holder of the view passed to setPreviewSurface during
        // setup.
        assertEquals(view.getHolder(), camera.getPreviewDisplay());

        assertTrue(Manager.stopPreview());
        assertFalse(Manager.isPreviewing());
        // The same shadow object is checked after the stop, because stopPreview releases the
        // camera it was holding.
        assertTrue(camera.isReleased());
    }

    @Test
    public void fpsRangeIsAppliedToTheRunningPreview() {
        assertTrue(Manager.startPreview());
        // Changed while previewing, so the new range must reach the open camera's parameters,
        // which hold frames per second times 1000: 10 becomes 10000 and 30 becomes 30000.
        Manager.setVideoFpsRange(10, 30);
        int[] range = new int[2];
        Manager.getCamera().getParameters().getPreviewFpsRange(range);
        assertEquals(Arrays.asList(10000, 30000), Arrays.asList(range[0], range[1]));
        List<int[]> fps = Manager.getSupportedFps();
        // getSupportedFps reports whole frames per second, and the range 10..30 is its second
        // entry.
        assertEquals(Arrays.asList(10, 30), Arrays.asList(fps.get(1)[0], fps.get(1)[1]));
    }

    @Test
    public void videoResolutionIsASupportedSizeOrASmallerOneOfItsAspect() {
        List<Manager.Resolution> sizes = Manager.getSupportedVideoResolutions();
        assertEquals(Arrays.asList(320, 640), Arrays.asList(sizes.get(0).width, sizes.get(1).width));
        // 1280x720 is larger than both listed sizes (320 and 640 wide), so it is refused.
        assertFalse(Manager.setVideoResolution(1280, 720));
        // 480x360 is not listed, but it shares the 4:3 aspect of 640x480 and is smaller, so it is
        // accepted and the preview later opens 480 wide.
        assertTrue(Manager.setVideoResolution(480, 360));
        assertEquals(360, Manager.getCurrentVideoResolution().height);
        assertTrue(Manager.startPreview());
        assertEquals(480, Manager.getCamera().getParameters().getPreviewSize().width);
    }

    @Test
    public void softwareAudioModesNeedAmr() {
        assertTrue(Manager.setAudioRecorderParams(Manager.AudioEncoderType.AAC, 1, 16000, 32000));
        // With AAC configured, the mode that records software audio alongside video is left out of
        // the supported modes.
        assertFalse(Manager.getSupportedRecordModes().contains(RecordMode.SwAudioAndVideo));
        assertTrue(Manager.setAudioRecorderParams(Manager.AudioEncoderType.AMR_NB, 0, 0, 0));
        assertTrue(Manager.getSupportedRecordModes().containsAll(Arrays.asList(RecordMode.SwAudioAndVideo, RecordMode.SwOnlyAudio, RecordMode.HwVideoSwAudio)));
    }

    @Test
    public void cameraControlsReachTheCamera() {
        // forcePortrait succeeds before the preview starts and is refused once the preview runs.
        assertTrue(Manager.forcePortrait(false));
        assertTrue(Manager.startPreview());
        assertFalse(Manager.forcePortrait(true));
        // The device's part: what this camera reports it supports.
        Camera.Parameters p = Manager.getCamera().getParameters();
        p.set("zoom-supported", "true");
        p.set("max-zoom", 10);
        p.set("auto-exposure-lock-supported", "true");
        ShadowCamera.ShadowParameters sp = Shadow.extract(p);
        sp.setMaxNumMeteringAreas(1);
        sp.setMaxNumFocusAreas(1);

        assertTrue(Manager.isZoomSupported());
        // max-zoom is 10, so a zoom of 11 is refused while 4 is applied and read back from the
        // camera.
        assertFalse(Manager.setZoom(11, false));
        assertTrue(Manager.setZoom(4, false));
        assertEquals(4, Manager.getCamera().getParameters().getZoom());
        Manager.setGlareScene(true);
        assertTrue(Manager.isGlareScene());
        Manager.setExposureCompensation(2);
        assertEquals(2, Manager.getCamera().getParameters().getExposureCompensation());
        // One area spanning -100..100 on each axis with weight 1000, placed inside the camera's
        // -1000..1000 coordinate space.
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(new Rect(-100, -100, 100, 100), 1000));
        Manager.setMeteringAreas(areas);
        assertEquals(areas, Manager.getCamera().getParameters().getMeteringAreas());
        Manager.setFocusAreas(areas);
        // Setting focus areas also makes Manager ask the camera to auto-focus.
        assertTrue(camera().hasRequestedAutoFocus());
        Manager.updateOrientation(180); // each direction is set once; this makes the next one new
        Manager.updateOrientation(90);
        // The 90 passed last gives the back camera a display orientation of 270.
        assertEquals(270, camera().getDisplayOrientation());
    }

    @Test
    public void displayOrientationOfABackSensorAt270IsInRange() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // A back sensor mounted at 270, with the device at 0, must give 270, which stays inside
        // 0..359.
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        assertTrue(Manager.startPreview());
        Manager.orientation = -1; // no direction set yet
        // Because of the reset above, 0 counts as a new direction and is applied to the open
        // camera.
        Manager.updateOrientation(0);
        assertEquals(270, camera().getDisplayOrientation());
    }

    @Test
    public void pictureIsTakenToTheAppsFolder() throws Exception {
        Manager.setPictureSize(800, 600);
        assertTrue(Manager.startPreview());
        // The registered camera reports three picture sizes.
        assertEquals(3, Manager.getSupportedPictureSizes().size());
        ShadowCamera.ShadowParameters sp = Shadow.extract(Manager.getCamera().getParameters());
        // The 800x600 set before the preview reaches the camera's parameters once the preview
        // opens the camera.
        assertEquals(800, sp.getPictureWidth());

        File dir = activity.getCacheDir();
        Manager.takePicture(dir.getPath(), 640, 480);
        // The handler line is "onTakePicture " followed by the saved file's path, so the prefix is
        // cut off to leave the path.
        File photo = new File(handler.await("onTakePicture ").substring("onTakePicture ".length()));
        assertTrue(photo.isFile());
        // The photo lands directly in the directory that was passed, not in a subfolder of it.
        assertEquals(dir, photo.getParentFile());
    }

    @Test
    public void deInitStopsThePreviewAndReleasesTheCamera() {
        assertTrue(Manager.startPreview());
        ShadowCamera camera = camera();
        // deInit alone, with no stopPreview, must end the preview and release the camera.
        Manager.deInit();
        assertFalse(Manager.isPreviewing());
        assertTrue(camera.isReleased());
    }
}
