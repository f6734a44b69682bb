/*
 * Base for the Robolectric tests. Before each test it makes the app's data folder, deletes the
 * saved last-test picture and resets CheckCarEngine's static oil and engine values to -1 by
 * reflection. It then builds the activity and feeds each surface callback a created and changed
 * 320x470 surface, as a device window would. After each test it tears the activity down unless the
 * test already destroyed it. The helpers click views and run the main looper until idle, take
 * pictures by queuing a PNG with DeviceCamera before the button is pressed, and read dialogs and
 * text views.
 */
package com.cyravio.checkcarengine.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.DeviceCamera;

/** Starts the app as the host does: the activity, then its camera surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppCase {
	/**
	 * The summary tab writes the last test's picture here; tests read its length, and a restart is
	 * expected to find it.
	 */
	static final File LAST_TEST = new File("/data/data/com.cyravio.checkcarengine.pro/lasttest.png");

	/**
	 * Kept so that tests can pause, stop and destroy the activity themselves and then call start
	 * again.
	 */
	ActivityController<CheckCarEngine> controller;
	CheckCarEngine activity;

	@Before
	public void launch() throws Exception {
		// The data folder does not exist on the test machine. Deleting the file means a picture
		// saved by an earlier test is never seen as a last test.
		LAST_TEST.getParentFile().mkdirs();
		LAST_TEST.delete();
		// the values are static and would carry over from the test before
		for (Field field : CheckCarEngine.class.getDeclaredFields()) {
			// The pattern matches names such as oilValue4a and engValue7. Every match must be a
			// static float, because setFloat is given a null target.
			if (field.getName().matches("(oil|eng)Value.*")) {
				field.setFloat(null, -1);
			}
		}
		start();
	}

	void start() {
		controller = Robolectric.buildActivity(CheckCarEngine.class).setup();
		activity = controller.get();
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.surfaceview1);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// The loop runs over a copy of the callbacks, so a callback that changes the holder's list
		// does not disturb it.
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
			// Each callback gets the created call before the changed call. The size is fixed
			// rather than read from the view.
			callback.surfaceChanged(holder, PixelFormat.RGBX_8888, 320, 470);
		}
	}

	@After
	public void close() {
		// Some tests destroy the activity before they end, and destroying it a second time through
		// the controller would fail.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		// Idling runs the work that the click posted, so its results can be checked right after
		// the call.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** New test, then a picture with the given button, the camera delivering the photo (drawn once the grid is laid out). */
	void picture(int button, Supplier<Photos> photo) {
		// Only the front light starts a new test first. The back light picture belongs to the same
		// test, and pressing New test there would reset it.
		if (button == R.id.bFLight) {
			click(R.id.bNew);
		}
		// The photo is built after New test because Photos places its discs by cropRect, which
		// newTest sets. It is queued before the click so that the camera delivers it when the
		// button takes the picture.
		DeviceCamera.deliver(photo.get().png());
		click(button);
	}

	/** Both pictures of the example spot. */
	void bothPictures() {
		// Full-size spot at the centre of the grid, followed by the matching back light photo.
		picture(R.id.bFLight, () -> Photos.front(0.5f, 0.5f, 1));
		picture(R.id.bBLight, Photos::back);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
