/*
 * Drives App through Robolectric's activity lifecycle and checks how touches, keys, surface
 * changes and frames travel from the view through MyRenderer's queues to its native methods.
 * launch builds the activity with or without multitouch. The helpers then feed events into the
 * real dispatch path and read back the queued MyInputEvent and MyKeyInputEvent entries.
 * RecordingRenderer lets a test see the exact order of native calls. Engine state can outlast a
 * test, so clearEngine deinits after each one.
 */
package com.cydevan.ka3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Runs App as Android would, with the native engine's stand-in from stubs/ loaded. The test plays
 * the GL thread's part by calling the renderer's onSurfaceChanged and onDrawFrame.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Pausing through the controller makes App's onPause run as it would on a device.
	 */
	private ActivityController<App> m_controller;
	private App m_app;
	private MySurfaceView m_view;
	private MyRenderer m_renderer;

	private void launch(boolean multiTouch) {
		// The feature must be set before the activity is built, because MySurfaceView picks its
		// delegator in its constructor.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, multiTouch);
		// setup runs create, start and resume, and the view is then found as the content's first
		// child.
		m_controller = Robolectric.buildActivity(App.class).setup();
		m_app = m_controller.get();
		m_view = (MySurfaceView) ((ViewGroup) m_app.findViewById(android.R.id.content)).getChildAt(0);
		m_renderer = m_view.mRenderer;
	}

	@After
	public void clearEngine() {
		// The stand-in keeps the back key's release until nativeDeinit.
		if (m_renderer != null) {
			m_renderer.nativeDeinit();
		}
	}

	/** Pointer i has the id ids[i] and stands at (10 * id, 10 * id + 1). */
	private boolean touch(int action, int... ids) {
		PointerProperties[] properties = new PointerProperties[ids.length];
		PointerCoords[] coords = new PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new PointerCoords();
			// Coordinates come from the id, so an expected string shows whose position was queued:
			// id 3 gives 30.0,31.0 and id 7 gives 70.0,71.0.
			coords[i].x = 10 * ids[i];
			coords[i].y = 10 * ids[i] + 1;
		}
		long now = SystemClock.uptimeMillis();
		// Going through dispatchTouchEvent lets the view's delegator handle the event, and the
		// result says whether it was consumed. After the arrays come meta and button state 0,
		// precision 1 by 1, then device, edge flags, source and flags 0.
		return m_view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, ids.length, properties, coords,
				0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Takes the touch queue as "type id x,y;" for each event. */
	private String touches() {
		String queued = "";
		for (MyInputEvent event : m_renderer.m_queue) {
			queued += event.m_type + " " + event.m_index + " " + event.m_x + "," + event.m_y + ";";
		}
		// Clearing means the next call sees only the next touch's events; keys does not clear its
		// queue.
		m_renderer.m_queue.clear();
		return queued;
	}

	private boolean key(int action, int keyCode, int repeat) {
		// The activity's return value tells whether App handled the key; the last argument is the
		// repeat count.
		return m_app.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, repeat));
	}

	/** The key queue as "keyCode event;" for each event. */
	private String keys() {
		String queued = "";
		for (MyKeyInputEvent event : m_renderer.m_keyQueue) {
			queued += event.m_keyCode + " " + event.m_event + ";";
		}
		return queued;
	}

	/** Pauses the activity and waits for the deinit that it queues to the GL thread. */
	private void pause() throws InterruptedException {
		m_controller.pause();
		// GLSurfaceView runs queued events on its GL thread in order, so this latch falls only
		// after the deinit queued by onPause has run. The ten-second bound fails the test instead
		// of hanging it.
		CountDownLatch glThread = new CountDownLatch(1);
		m_view.queueEvent(glThread::countDown);
		assertTrue(glThread.await(10, TimeUnit.SECONDS));
	}

	/** Records the calls that reach native code. */
	private static class RecordingRenderer extends MyRenderer {
		/**
		 * One line per native call, in call order, holding the arguments the tests compare.
		 */
		final List<String> calls = new ArrayList<String>();

		RecordingRenderer(App app) {
			// Built on the app but never set on a view, so only the test's own calls reach it.
			super(app);
		}

		@Override
		public boolean nativeInit(MyRenderer appObject, int width, int height, String appDataPath) {
			calls.add("init " + width + " " + height + " " + appDataPath);
			// Each override records and then calls through, so the engine still runs and its
			// return values still reach MyRenderer.
			return super.nativeInit(appObject, width, height, appDataPath);
		}

		@Override
		public void nativeInput(int type, float x, float y, int index) {
			calls.add("input " + type + " " + index);
			super.nativeInput(type, x, y, index);
		}

		@Override
		public boolean nativeResize(int width, int height) {
			calls.add("resize " + width + " " + height);
			return super.nativeResize(width, height);
		}

		@Override
		public boolean nativeUpdate() {
			calls.add("update");
			return super.nativeUpdate();
		}

		@Override
		public void nativeKeyInput(int keyCode, int event) {
			calls.add("key " + keyCode + " " + event);
			super.nativeKeyInput(keyCode, event);
		}
	}

	// The README's start: the stand-in's stderr lines show init, resize, input, updates and deinit.
	@Test
	public void start() throws Exception {
		// Asserts little beyond the wake lock. It runs the whole path once: init, a resize, a
		// touch, a key press and release, three frames, then deinit on pause.
		launch(false);
		assertSame(m_app, App.getInstance());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());

		// The first change initializes at 480 by 320; the second only resizes to 320 by 480.
		m_renderer.onSurfaceChanged(null, 480, 320);
		m_renderer.onSurfaceChanged(null, 320, 480);
		m_renderer.onDrawFrame(null);
		touch(MotionEvent.ACTION_DOWN, 0);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0);
		m_renderer.onDrawFrame(null);
		m_renderer.onDrawFrame(null);
		pause();
	}

	@Test
	public void surfaceChangeStartsEngine() {
		launch(false);
		m_renderer.onSurfaceChanged(null, 480, 320);
		m_renderer.onSurfaceChanged(null, 320, 480);
		assertTrue(m_renderer.m_initialized);
		assertFalse(m_app.isFinishing());
	}

	@Test
	public void surfaceChangesReachNativeCodeOnce() {
		launch(false);
		RecordingRenderer renderer = new RecordingRenderer(m_app);
		renderer.onSurfaceChanged(null, 480, 320);
		renderer.onSurfaceChanged(null, 320, 480);
		// The first change calls nativeInit with the size and the files directory's absolute path.
		// The second calls only nativeResize, so init happens once.
		assertEquals(Arrays.asList("init 480 320 " + m_app.getFilesDir().getAbsolutePath(), "resize 320 480"),
				renderer.calls);
	}

	@Test
	public void failedInitFinishesAndStopsFrames() {
		launch(false);
		RecordingRenderer renderer = new RecordingRenderer(m_app);
		// A 0 by 0 surface makes the activity finish. Neither the later change nor a frame with a
		// queued touch may then reach native code, which leaves only this first init call.
		renderer.onSurfaceChanged(null, 0, 0);
		assertTrue(m_app.isFinishing());
		renderer.m_queue.add(new MyInputEvent(MotionEvent.ACTION_DOWN, 1, 2, 0));
		renderer.onSurfaceChanged(null, 480, 320);
		renderer.onDrawFrame(null);
		assertEquals(1, renderer.calls.size());
	}

	@Test
	public void frameDrainsQueuedInput() {
		launch(false);
		m_renderer.onSurfaceChanged(null, 480, 320);
		touch(MotionEvent.ACTION_DOWN, 0);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
		// One frame empties both the touch and the key queue while the activity keeps running.
		m_renderer.onDrawFrame(null);
		assertTrue(m_renderer.m_queue.isEmpty());
		assertTrue(m_renderer.m_keyQueue.isEmpty());
		assertFalse(m_app.isFinishing());
	}

	@Test
	public void frameSendsTouchesThenKeysThenUpdate() {
		launch(false);
		RecordingRenderer renderer = new RecordingRenderer(m_app);
		renderer.onSurfaceChanged(null, 480, 320);
		// Keys and touches are added interleaved, yet the frame sends all touches, then all keys,
		// each in queue order, then one update. ACTION_DOWN and ACTION_MOVE show as types 0 and 2,
		// KEYCODE_A as 29, and press and release as 1 and 0.
		renderer.m_keyQueue.add(new MyKeyInputEvent(KeyEvent.KEYCODE_A, 1));
		renderer.m_queue.add(new MyInputEvent(MotionEvent.ACTION_DOWN, 1, 2, 0));
		renderer.m_queue.add(new MyInputEvent(MotionEvent.ACTION_MOVE, 1, 2, 0));
		renderer.m_keyQueue.add(new MyKeyInputEvent(KeyEvent.KEYCODE_A, 0));
		// Drops the init line so only the frame's calls are compared.
		renderer.calls.clear();
		renderer.onDrawFrame(null);
		assertEquals(Arrays.asList("input 0 0", "input 2 0", "key 29 1", "key 29 0", "update"), renderer.calls);
	}

	@Test
	public void backReleaseEndsTheApp() {
		launch(false);
		m_renderer.onSurfaceChanged(null, 480, 320);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
		// After this frame passes the release on, m_exitRequested is set and the activity
		// finishes.
		m_renderer.onDrawFrame(null);
		assertTrue(m_renderer.m_exitRequested);
		assertTrue(m_app.isFinishing());
	}

	@Test
	public void multiTouchSendsPointerIds() {
		launch(true);
		// With multitouch the queued index is the pointer id, 3, not the pointer's position in the
		// event.
		assertTrue(touch(MotionEvent.ACTION_DOWN, 3));
		assertEquals("0 3 30.0,31.0;", touches());
	}

	@Test
	public void multiTouchSendsSecondaryPointersAlone() {
		launch(true);
		// The pointer index 1 sits in the action's upper bits, so only the pointer at index 1, id
		// 7, is queued, as a down of type 0.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3, 7);
		assertEquals("0 7 70.0,71.0;", touches());
		// A move reports every pointer, in index order, as type 2.
		touch(MotionEvent.ACTION_MOVE, 3, 7);
		assertEquals("2 3 30.0,31.0;2 7 70.0,71.0;", touches());
		// With no index bits the index is 0, so only id 3 goes up, as type 1.
		touch(MotionEvent.ACTION_POINTER_UP, 3, 7);
		assertEquals("1 3 30.0,31.0;", touches());
	}

	@Test
	public void singleTouchSendsPointerZero() {
		launch(false);
		// Pointer id 3 is queued with index 0, though its coordinates stay those of id 3.
		assertTrue(touch(MotionEvent.ACTION_DOWN, 3));
		assertEquals("0 0 30.0,31.0;", touches());
	}

	@Test
	public void keysQueuePressAndRelease() {
		launch(false);
		// Ordinary keys return false, so App leaves them unhandled, yet the press and the release
		// are both queued, as 1 and 0.
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
		assertFalse(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0));
		assertEquals("29 1;29 0;", keys());
	}

	@Test
	public void keyRepeatsDroppedAndBackMenuKept() {
		launch(false);
		// A repeat count of 1 marks an auto-repeat, which is not queued.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 1);
		assertEquals("", keys());
		// Back reports handled on press and menu on release.
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0));
	}

	@Test
	public void pauseDeinitsAndReleasesWakeLock() throws Exception {
		launch(false);
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		// The engine must be up so that the pause has something to deinit.
		m_renderer.onSurfaceChanged(null, 480, 320);
		pause();
		// One pause releases the wake lock, clears m_initialized and finishes the activity.
		assertFalse(wakeLock.isHeld());
		assertFalse(m_renderer.m_initialized);
		assertTrue(m_app.isFinishing());
	}

	@Test
	public void openUrlStartsViewIntent() {
		launch(false);
		// The call must start an ACTION_VIEW activity with the text as its data, which the shadow
		// records for reading back.
		m_renderer.openURL("https://example.com/ka3d");
		Intent intent = shadowOf(m_app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/ka3d", intent.getDataString());
	}

	@Test
	public void silentUnlessRingerNormal() {
		launch(false);
		AudioManager audio = (AudioManager) m_app.getSystemService(Context.AUDIO_SERVICE);
		// Only the normal ringer mode counts as not silent; vibrate counts as silent.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		assertFalse(m_renderer.isSilentProfile());
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertTrue(m_renderer.isSilentProfile());
	}

	@Test
	public void readFilePrefersZipFirstEntry() throws Exception {
		launch(false);
		// readFile must give the zip entry's bytes, "packed", even though openFile streams
		// "unpacked" for the same name.
		assertArrayEquals("packed".getBytes("UTF-8"), m_renderer.readFile("packed.dat"));
	}

	@Test
	public void readFileNameRules() throws Exception {
		launch(false);
		// plain.dat is read directly, and asking for packed.dat.zip by its full name still yields
		// the unzipped "packed".
		assertArrayEquals("plain".getBytes("UTF-8"), m_renderer.readFile("plain.dat"));
		assertArrayEquals("packed".getBytes("UTF-8"), m_renderer.readFile("packed.dat.zip"));
	}

	@Test
	public void openFileStreamsAsset() throws Exception {
		launch(false);
		// openFile streams the asset itself rather than the zip, so its bytes read "unpacked".
		assertEquals("unpacked", new String(m_renderer.openFile("packed.dat").readAllBytes(), "UTF-8"));
	}

	@Test
	public void missingAssetsGiveNull() {
		launch(false);
		// A missing asset gives null from both methods instead of throwing.
		assertNull(m_renderer.readFile("missing.dat"));
		assertNull(m_renderer.openFile("missing.dat"));
	}
}
