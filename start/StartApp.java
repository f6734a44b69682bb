// The start: runs CheckCarEngine in Robolectric, its host here, and does the host's part only.
// It launches the activity, creates the camera surface as the device's window does, writes a PNG
// of the screen and prints the texts shown. Given -Dfront=FILE -Dback=FILE (photos at the camera's
// picture size, 1280x960), it presses New test, Front light and Back light as a person would, the
// camera stand-in delivering those photos, then opens the Oil, Engine and Summary tabs and prints
// them. Run it with the command in README.md.
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyravio.checkcarengine.pro.CheckCarEngine;
import com.cyravio.checkcarengine.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

import stubs.DeviceCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private Activity activity;
	private int dialogsSeen;

	@Test
	public void start() throws Exception {
		// the app's own data folder, which a device has and this machine lacks
		new File("/data/data/com.cyravio.checkcarengine.pro").mkdirs();
		activity = Robolectric.buildActivity(CheckCarEngine.class).setup().get();
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.surfaceview1);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBX_8888, surface.getWidth(), surface.getHeight());
		}
		idle();
		show("start");
		String front = System.getProperty("front");
		String back = System.getProperty("back");
		if (front == null || back == null) {
			return;
		}
		press(R.id.bAgree);
		press(R.id.bNew);
		DeviceCamera.deliver(Files.readAllBytes(new File(front).toPath()));
		press(R.id.bFLight);
		show("front light");
		DeviceCamera.deliver(Files.readAllBytes(new File(back).toPath()));
		press(R.id.bBLight);
		show("back light");
		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		String[] names = { "oil", "engine", "summary" };
		for (int tab = 1; tab <= 3; tab++) {
			tabs.setCurrentTab(tab);
			idle();
			show(names[tab - 1]);
		}
	}

	private void press(int id) {
		View button = activity.findViewById(id);
		if (button.isShown() && button.isEnabled()) {
			System.out.println("> press " + ((TextView) button).getText());
			button.performClick();
		}
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Prints the texts and bars shown and the dialogs opened since the last call, writes the screen. */
	private void show(String name) throws Exception {
		System.out.println("== " + name);
		print(activity.getWindow().getDecorView());
		java.util.List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
			Dialog dialog = dialogs.get(dialogsSeen);
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				AlertDialog alert = (AlertDialog) dialog;
				TextView message = (TextView) alert.findViewById(android.R.id.message);
				System.out.println("[dialog] " + shadowOf(alert).getTitle() + ": "
						+ (message == null ? "" : message.getText()));
				if (alert.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
					System.out.println("> press " + alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
					alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					idle();
				}
			}
		}
		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File file = new File("target/screen-" + name.replace(' ', '-') + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(screen written to " + file + ")");
	}

	private void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (child instanceof TextView && child.isShown()) {
					line.append(((TextView) child).getText()).append("  ");
				} else if (child instanceof ProgressBar && child.isShown()) {
					line.append("[").append(((ProgressBar) child).getProgress()).append("]  ");
				} else {
					print(child);
				}
			}
			if (line.length() > 0) {
				System.out.println(line.toString().trim());
			}
		}
	}
}
