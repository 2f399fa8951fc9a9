package com.quanozo.common.records;


import android.os.Environment;

import com.quanozo.common.AppTest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

/** Picture sources and direct backend calls shared by the family member and record tests. */
abstract class RecordsBase extends AppTest {

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
