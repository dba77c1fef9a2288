package com.hikvision.hiksdk;

import android.content.ContentResolver;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Hik capture device's own SDK, which is not to be had here. It has only the
 * members HikCamera calls: a media client that keeps each channel's display surface and preview
 * state, and a parameter store that answers what was set on it.
 */
public final class HikSdk {

	private static HikSdk instance;

	private final MediaClient mediaClient = new MediaClient();
	private final Parameter parameter = new Parameter();

	private HikSdk() {
	}

	public static synchronized HikSdk getInstance(ContentResolver resolver) {
		if (instance == null) {
			instance = new HikSdk();
		}
		return instance;
	}

	public MediaClient getMediaInterface() {
		return mediaClient;
	}

	public Parameter getParameterInterface() {
		return parameter;
	}

	public static final class MediaClient {
		private final Map<Integer, Surface> surfaces = new HashMap<Integer, Surface>();
		private final Map<Integer, Boolean> previewing = new HashMap<Integer, Boolean>();

		public synchronized void setDisplaySurface(int channel, Surface surface) {
			surfaces.put(channel, surface);
		}

		public synchronized void startPreview(int channel) {
			if (surfaces.get(channel) == null) {
				throw new IllegalStateException("no display surface on channel " + channel);
			}
			previewing.put(channel, true);
		}

		public synchronized void stopPreview(int channel) {
			previewing.put(channel, false);
		}

		public synchronized boolean isPreviewing(int channel) {
			return Boolean.TRUE.equals(previewing.get(channel));
		}

		/** The stand-in's channels have a single mode, 0, for every key. */
		public int getParameter(int channel, int key) {
			return 0;
		}
	}

	public static final class Parameter {
		private final Map<String, String> values = new HashMap<String, String>();

		public synchronized void setStrPara(String key, String value) {
			values.put(key, value);
		}

		public synchronized String getStrPara(String key) {
			return values.get(key);
		}
	}
}
