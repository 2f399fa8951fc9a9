package com.quanozo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

import com.quanozo.common.activity.ActivityMain;
import com.quanozo.common.activity.ActivityPersonInfo;
import com.quanozo.common.activity.ActivityVerification;
import com.quanozo.common.activity.LoginActivity;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HYSUtil;
import com.quanozo.masses.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Runs each test against a fresh backend replacement on loopback, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String MOBILE = "13800138000", PASSWORD = "secret1";
	protected BackendServer backend;
	private HttpServer errorPages;

	@Before
	public void startBackend() throws Exception {
		backend = BackendServer.start();
		Constant.HOST_URI = backend.url();
		Constant.CHARGE_URL = Constant.HOST_URI + "api/payment_number/";
	}

	@After
	public void stopBackend() {
		backend.stop();
		if (errorPages != null) errorPages.stop(0);
	}

	/** From here on every request is answered 200 with an HTML error page in place of JSON. */
	protected void errorPages() throws IOException {
		errorPages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		errorPages.createContext("/", ex -> {
			byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, page.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(page);
			}
		});
		errorPages.start();
		Constant.HOST_URI = "http://127.0.0.1:" + errorPages.getAddress().getPort() + "/";
	}

	/** Idles the main looper until the condition holds, in a short bounded loop. */
	protected static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return false;
	}

	/** Whether the view shows a picture; Volley's ImageLoader hands one on after 100 ms, so the clock moves on. */
	protected static BooleanSupplier showsPicture(ImageView view) {
		return () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Drawable shown = view.getDrawable();
			return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null;
		};
	}

	/** Waits for a toast with this text. */
	protected static boolean toastShown(String text) {
		return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Forgets earlier toasts, runs the step and waits for a toast with this text. */
	protected static boolean toastAfter(Runnable step, String text) {
		ShadowToast.reset();
		step.run();
		return toastShown(text);
	}

	/** The activity the given one started last, created and resumed. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("not started: " + type.getSimpleName() + " but " + intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Logs in from the start, as a user does, and returns the home screen it opens. */
	protected ActivityMain login() throws Exception {
		backend.addUser(MOBILE, HYSUtil.MD5(PASSWORD));
		LoginActivity login = startApp();
		((EditText) login.findViewById(R.id.et_num)).setText(MOBILE);
		((EditText) login.findViewById(R.id.et_password)).setText(PASSWORD);
		((CheckBox) login.findViewById(R.id.cb_agree)).setChecked(true);
		click(login, R.id.btn_login);
		waitFor(() -> login.isFinishing());
		return next(login, ActivityMain.class);
	}

	/** 注册 on the login screen, with the agreement ticked. */
	protected static ActivityVerification openRegister() {
		LoginActivity login = startApp();
		((CheckBox) login.findViewById(R.id.cb_agree)).setChecked(true);
		click(login, R.id.btn_register);
		return next(login, ActivityVerification.class);
	}

	/** Asks for a captcha for MOBILE and returns the one the backend made. */
	protected String captcha(ActivityVerification v) {
		type(v, R.id.et_num, MOBILE);
		click(v, R.id.tv_again_get);
		assertTrue(waitFor(() -> backend.captcha(MOBILE) != null));
		return backend.captcha(MOBILE);
	}

	protected static void fill(ActivityVerification v, String pwd, String repwd, String captcha) {
		type(v, R.id.et_pwd, pwd);
		type(v, R.id.et_repwd, repwd);
		type(v, R.id.et_captcha, captcha);
	}

	/** Registers MOBILE from the start, as a user does, with 下一步; returns the member form it opens. */
	protected ActivityPersonInfo register() {
		ActivityVerification v = openRegister();
		fill(v, PASSWORD, PASSWORD, captcha(v));
		click(v, R.id.tv_next);
		assertTrue(waitFor(v::isFinishing));
		return next(v, ActivityPersonInfo.class);
	}

	/** Taps trigger, then 相册 (album) or 拍照 (camera) in the picture menu, and answers as that app does. */
	protected static void addPicture(Activity a, int trigger, boolean camera, int w, int h) throws Exception {
		if (!camera) {
			pickFromAlbum(a, trigger, jpeg(new File(app().getCacheDir(), "album" + System.nanoTime() + ".jpg"), w, h));
			return;
		}
		Intent asked = pictureMenu(a, trigger, true);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
		Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(out.getPath()), w, h);
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null);
	}

	/** Taps trigger, then 相册 in the picture menu, and answers with this file as the album app does. */
	protected static void pickFromAlbum(Activity a, int trigger, File file) {
		Intent asked = pictureMenu(a, trigger, false);
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** A file in the album that is not a picture. */
	protected static File notAPicture() throws Exception {
		File file = new File(app().getCacheDir(), "notes.txt");
		try (OutputStream out = new FileOutputStream(file)) {
			out.write("不是图片".getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	private static Intent pictureMenu(Activity a, int trigger, boolean camera) {
		click(a, trigger);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(camera ? R.id.tv_photo : R.id.tv_album).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	protected static File jpeg(File file, int w, int h) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(w, h));
		}
		return file;
	}

	protected static byte[] jpeg(int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 80, 40));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}

	protected static LoginActivity startApp() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	protected static android.content.Context app() {
		return RuntimeEnvironment.getApplication();
	}
}
