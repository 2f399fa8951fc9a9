package com.quanozo.common.records;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.PopupWindow;

import com.quanozo.common.AppTest;
import com.quanozo.masses.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Picture sources and direct backend calls shared by the family member and record tests. */
abstract class RecordsBase extends AppTest {

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Taps trigger, then 相册 (album) or 拍照 (camera) in the picture menu, and answers as that app does. */
	protected static void addPicture(Activity a, int trigger, boolean camera, int w, int h) throws Exception {
		click(a, trigger);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(camera ? R.id.tv_photo : R.id.tv_album).performClick();
		Intent asked = shadowOf(a).getNextStartedActivity();
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
			Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			jpeg(new File(out.getPath()), w, h);
			shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null);
		} else {
			assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
			File file = jpeg(new File(app().getCacheDir(), "album" + System.nanoTime() + ".jpg"), w, h);
			shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		}
	}

	private static File jpeg(File file, int w, int h) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(w, h));
		}
		return file;
	}

	private static byte[] jpeg(int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 80, 40));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Stores a picture as the app's upload does and returns its url. */
	protected String uploadPicture() throws Exception {
		return api("POST", "api/images", new JSONObject().put("mimetype", "image/jpeg")
				.put("image", Base64.getEncoder().encodeToString(jpeg(200, 150)))).getString("url");
	}

	/** Calls the backend as the logged-in app does (its session cookie rides along). */
	protected JSONObject api(String method, String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Adds a family member through the backend; returns its id. */
	protected int person(String name, String sex, int age) throws Exception {
		return api("POST", "api/persons", new JSONObject().put("name", name).put("sex", sex).put("age", age)
				.put("allergies", "无")).getInt("id");
	}

	/** Adds a record of this member through the backend; returns its id. */
	protected int record(int person, String doctor, String... images) throws Exception {
		return api("POST", "api/medical_records", new JSONObject().put("person_id", person).put("doctor_name", doctor)
				.put("hospital", "保定市第一中心医院").put("date_iso", "2015-03-05").put("description", "发烧三天")
				.put("images_url", new org.json.JSONArray(images))).getInt("id");
	}

	/** The size of a stored image, read back from its url. */
	protected static int[] imageSize(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(in);
			return new int[] { img.getWidth(), img.getHeight() };
		}
	}
}
