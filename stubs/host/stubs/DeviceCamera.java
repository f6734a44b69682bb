// Stand-in for the camera device, a Robolectric shadow of android.hardware.Camera. Robolectric's
// own camera reports picture sizes up to 800x600 only and hands the jpeg callback an empty array;
// this one reports the picture sizes of a device and, on takePicture, fires the shutter callback and then, later on
// the main looper as a device does, hands the jpeg callback the photo given to deliver().
package stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	static final String PICTURE_SIZES = "640x480,1280x960,1600x1200,2048x1536";
	private static byte[] photo;

	@RealObject
	private Camera camera;

	/** The encoded photo (JPEG or PNG) that the next takePicture hands on. */
	public static void deliver(byte[] encodedPhoto) {
		photo = encodedPhoto;
	}

	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		parameters.set("picture-size-values", PICTURE_SIZES);
		return parameters;
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		final byte[] taken = photo;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				jpeg.onPictureTaken(taken, camera);
			}
		});
	}
}
