/*
 * Starts the local backend and points the app's URLs at it, then builds the manifest's launcher
 * activity with its own launch intent. It lets the main looper run for a while so replies can
 * arrive, draws the window's decor view into a bitmap saved as PNG, prints every visible non-empty
 * text in tree order, and stops the backend.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.quanozo.common.utils.Constant;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (the host's part): runs the backend replacement on loopback, points the app at it,
 * launches the manifest's launcher activity, saves the screen to target/start.png and prints its
 * texts. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendServer backend = BackendServer.start();
		// Set before the activity is built so that its first requests already go to the local
		// backend. CHARGE_URL is formed from HOST_URI, so it is rebuilt from the new host.
		Constant.HOST_URI = backend.url();
		Constant.CHARGE_URL = Constant.HOST_URI + "api/payment_number/";
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// 100 rounds of running queued main thread work with a 20 ms sleep give at least 2
		// seconds. Replies from background threads can post back and be handled before the screen
		// is drawn.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid out size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory, so the file lands under target of the directory the
		// test runs from.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + activity.getClass().getSimpleName() + ", screen saved to " + png);
		printTexts(root);
		backend.stop();
	}

	private static void printTexts(View view) {
		// Any TextView subclass counts, buttons and edit fields included. Hidden views and empty
		// texts are skipped, and children are visited depth first in order.
		if (view instanceof TextView && view.isShown()) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) System.out.println("  " + text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}
