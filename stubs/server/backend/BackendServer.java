// Stand-in for the app's backend server: the api/... endpoints HttpService calls, in memory, on a loopback JDK HttpServer.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
	/** Seeded doctor accounts; a doctor's code (typed or scanned to add the doctor) is the id as text. */
	public static final int DOCTOR_ZHANG = 801, DOCTOR_LI = 802, DOCTOR_WANG = 803;

	private static final String[] DOCTOR_KEYS = { "id", "loginname", "realname", "online", "hospital", "department",
			"title", "avatar_url", "urgency_ask_price", "outpatient_ask_price", "hospital_ask_price", "schedule", "brief" };
	private static final String[] ITEM_KEYS = { "wound_status", "pain_status", "food_status", "symptom_status",
			"description", "body_temperature", "blood_glucose", "high_blood_pressure", "low_blood_pressure", "urine" };
	private static final Object[][] REGIONS = { { 0, -1, "中国" }, { 1, 0, "北京市" }, { 3, 0, "河北省" }, { 15, 0, "山东省" },
			{ 2, 1, "东城区" }, { 5, 1, "海淀区" }, { 450, 3, "石家庄市" }, { 453, 3, "保定市" }, { 4531, 453, "竞秀区" },
			{ 4532, 453, "莲池区" }, { 1501, 15, "济南市" }, { 1502, 15, "青岛市" } };

	private final HttpServer http;
	private final String url;
	private final Random random = new Random();
	private int lastId = 1000;
	private final Map<Integer, JSONObject> users = new LinkedHashMap<>(), persons = new LinkedHashMap<>(),
			records = new LinkedHashMap<>(), asks = new LinkedHashMap<>(), followUps = new LinkedHashMap<>();
	private final Map<String, String> captchas = new HashMap<>(), imageTypes = new HashMap<>();
	private final Map<String, Integer> sessions = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private final Map<Integer, Set<Integer>> myDoctors = new HashMap<>(), votes = new HashMap<>();
	/** Payment numbers; only the tests' side of the UnionPay channel marks one paid. */
	final Map<String, JSONObject> payments = new HashMap<>();
	private final List<JSONObject> journals = new ArrayList<>(), urgencyCalls = new ArrayList<>();
	private final List<String> banners = new ArrayList<>();

	private BackendServer() throws IOException, JSONException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		banners.add(picture(0x3f8fd2));
		banners.add(picture(0x5cb85c));
		doctor(DOCTOR_ZHANG, "张明", "主任医师", "北京协和医院", "心内科", 5000, 2000, 3000, true);
		doctor(DOCTOR_LI, "李华", "副主任医师", "保定市第一中心医院", "骨科", 3000, 1500, 2500, false);
		doctor(DOCTOR_WANG, "王芳", "主治医师", "河北医科大学第二医院", "内分泌科", 2000, 1000, 1500, false);
		http.createContext("/", this::handle);
	}

	// ---- test API ----

	public static BackendServer start() throws IOException, JSONException {
		BackendServer server = new BackendServer();
		server.http.start();
		return server;
	}

	/** "http://127.0.0.1:PORT/", the value for Constant.HOST_URI. */
	public String url() {
		return url;
	}

	public void stop() {
		http.stop(0);
	}

	/** The captcha last sent to this mobile (register or password reset), or null. */
	public synchronized String captcha(String mobile) {
		return captchas.get(mobile);
	}

	/** Registers a patient as api/users would; the password is the MD5 the app sends. Returns the uid. */
	public synchronized int addUser(String mobile, String passwordMd5) throws JSONException {
		return newUser(mobile, passwordMd5).getInt("id");
	}

	public synchronized void setBalance(int uid, int fen) throws JSONException {
		users.get(uid).put("balance", fen);
	}

	/** A seeded doctor replies to a quick question or report. */
	public synchronized void addReply(long askId, int doctorId, String text) throws JSONException {
		asks.get((int) askId).getJSONArray("comments").put(new JSONObject().put("id", ++lastId)
				.put("description", text).put("ctime_iso", now()).put("doctor", pick(users.get(doctorId), DOCTOR_KEYS)));
	}

	/** Follow-up plans (with their items) and urgent calls as the doctors receive them, oldest first. */
	public synchronized List<JSONObject> followUps() {
		return new ArrayList<>(followUps.values());
	}

	public synchronized List<JSONObject> urgencyCalls() {
		return new ArrayList<>(urgencyCalls);
	}

	// ---- plumbing ----

	private synchronized void handle(HttpExchange ex) throws IOException {
		String[] target = ex.getRequestURI().toString().split("\\?", 2);
		String path = target[0].replaceFirst("^/", "");
		byte[] out;
		String type = "application/json; charset=utf-8";
		int code = 200;
		try {
			if (path.startsWith("/") || path.contains("//")) throw new IllegalArgumentException("no path " + path);
			if (path.startsWith("img/")) {
				String name = path.replaceFirst("@.*", "");
				out = images.get(name);
				if (out == null) throw new IllegalArgumentException("no image " + name);
				type = imageTypes.get(name);
			} else {
				List<String> args = new ArrayList<>();
				StringBuilder key = new StringBuilder(ex.getRequestMethod()).append(' ');
				for (String seg : path.split("/")) {
					boolean arg = seg.matches("\\d+");
					if (arg) args.add(seg);
					key.append(key.charAt(key.length() - 1) == ' ' ? "" : "/").append(arg ? "#" : seg);
				}
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Map<String, String> query = new HashMap<>();
				for (String pair : target.length < 2 ? new String[0] : target[1].split("&"))
					query.put(pair.replaceFirst("=.*", ""), URLDecoder.decode(pair.replaceFirst("^[^=]*=?", ""), StandardCharsets.UTF_8));
				JSONObject reply = route(ex, key.toString(), args, body.trim().isEmpty() ? new JSONObject() : new JSONObject(body), query);
				if (reply == null) {
					code = 404;
					reply = fail("没有这个接口: " + key);
				}
				if (!reply.has("status_code")) reply = new JSONObject(reply.toString()).put("status_code", 0);
				out = reply.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (IllegalArgumentException e) {
			code = 404;
			out = new byte[0];
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Integer sessionUser(HttpExchange ex) {
		String token = ex.getRequestHeaders().getFirst("X-AUTH-TOKEN");
		for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String part : cookie.split(";"))
				if (part.trim().startsWith("session=") && sessions.containsKey(part.trim().substring(8)))
					token = part.trim().substring(8);
		return token == null ? null : sessions.get(token);
	}

	private JSONObject route(HttpExchange ex, String key, List<String> args, JSONObject b, Map<String, String> query)
			throws JSONException {
		switch (key) {
		case "POST api/user/captcha": return sendCaptcha(b.optString("mobile"), false);
		case "POST api/user/retrieve_password": return sendCaptcha(b.optString("mobile"), true);
		case "POST api/users": return register(ex, b);
		case "POST api/user/login": return login(ex, b);
		case "PUT api/user/retrieve_password": return resetPassword(b);
		case "GET api/banner/user": return new JSONObject().put("list", new JSONArray(banners));
		case "GET api/region/#": return region(num(args, 0));
		}
		Integer me = sessionUser(ex);
		if (me == null) return fail(401, "请先登录");
		JSONObject user = users.get(me);
		switch (key) {
		case "PUT api/user/change_password": return changePassword(user, b);
		case "PUT api/user/#": return modifyUser(user, b);
		case "GET api/account_money/#": return pick(user, "id", "balance");
		case "POST api/images": return uploadImage(b);
		case "GET api/persons": return new JSONObject().put("persons", new JSONArray(mine(persons, me, null, 0)));
		case "POST api/persons": return savePerson(new JSONObject().put("id", ++lastId).put("user_id", me), b);
		case "GET api/person/#": return orFail(own(persons, num(args, 0), me), "就诊人不存在");
		case "PUT api/person/#": return own(persons, num(args, 0), me) == null ? fail("就诊人不存在") : savePerson(persons.get(num(args, 0)), b);
		case "GET api/medical_records": return recordList(mine(records, me, null, 0));
		case "GET api/medical_records/person/#": return own(persons, num(args, 0), me) == null ? fail("就诊人不存在")
				: recordList(mine(records, me, "person_id", num(args, 0)));
		case "POST api/medical_records": return saveRecord(me, new JSONObject().put("id", ++lastId).put("user_id", me)
				.put("person_id", b.optInt("person_id")), b);
		case "GET api/medical_record/#": return own(records, num(args, 0), me) == null ? fail("病历不存在") : recordView(records.get(num(args, 0)));
		case "PUT api/medical_record/#": return own(records, num(args, 0), me) == null ? fail("病历不存在") : saveRecord(me, records.get(num(args, 0)), b);
		case "GET api/my_doctors": return myDoctorList(me);
		case "POST api/my_doctors": return addMyDoctor(me, b.optString("doctor_id"));
		case "PUT api/my_doctors/#": return vote(me, num(args, 0), b.optBoolean("voted"));
		case "GET api/my_doctor/#": return doctorDetail(me, num(args, 0));
		case "GET api/doctors/#/comments": return doctorOf(num(args, 0)) == null ? fail("医生不存在")
				: new JSONObject().put("comments", doctorOf(num(args, 0)).getJSONArray("comments"));
		case "POST api/doctors/#/comments": return comment(user, doctorOf(num(args, 0)), b.optString("description"));
		case "GET api/users/#/quickly_asks": return askList(me, query.get("type"));
		case "POST api/users/#/quickly_asks": return addAsk(me, b);
		case "GET api/quickly_asks/#/comments": return own(asks, num(args, 0), me) == null ? fail("问题不存在")
				: new JSONObject().put("comments", asks.get(num(args, 0)).getJSONArray("comments"));
		case "GET api/follow_ups": return followUpList(me, query.get("follow_up_type"));
		case "POST api/follow_ups": return addFollowUp(user, b);
		case "POST api/follow_ups/#/follow_up_items": return addFollowUpItem(own(followUps, num(args, 0), me), b);
		case "POST api/urgency_calls": return urgencyCall(user, b);
		case "GET api/payment_number/#": return paymentNumber(me, num(args, 0));
		case "GET api/payment_query/#": return paymentQuery(user, args.get(0));
		case "GET api/accounting_journals/#/page/#/size/#": return journalList(me);
		}
		return null;
	}

	// ---- users ----

	private JSONObject sendCaptcha(String mobile, boolean forReset) throws JSONException {
		if (!mobile.matches("1\\d{10}")) return fail("手机号格式不正确");
		if ((byMobile(mobile) == null) == forReset) return fail(forReset ? "该手机号未注册" : "该手机号已注册");
		captchas.put(mobile, String.format("%06d", random.nextInt(1000000)));
		return new JSONObject();
	}

	private JSONObject register(HttpExchange ex, JSONObject b) throws JSONException {
		String mobile = b.optString("mobile");
		if (!b.optString("captcha").equals(captchas.get(mobile))) return fail("验证码错误");
		if (byMobile(mobile) != null) return fail("该手机号已注册");
		if (b.optString("password").isEmpty()) return fail("密码不能为空");
		captchas.remove(mobile);
		return session(ex, newUser(mobile, b.optString("password")));
	}

	private JSONObject login(HttpExchange ex, JSONObject b) throws JSONException {
		JSONObject u = byMobile(b.optString("mobile"));
		if (u == null || !u.optString("password").equals(b.optString("password"))) return fail("手机号或密码错误");
		return session(ex, u);
	}

	private JSONObject session(HttpExchange ex, JSONObject u) throws JSONException {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, u.getInt("id"));
		ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
		return pick(u, "id", "loginname", "realname", "avatar_url", "balance", "easemob_passwd").put("token", token);
	}

	private JSONObject resetPassword(JSONObject b) throws JSONException {
		String mobile = b.optString("mobile");
		if (!b.optString("captcha").equals(captchas.get(mobile)) || byMobile(mobile) == null) return fail("验证码错误");
		if (b.optString("password").isEmpty()) return fail("密码不能为空");
		captchas.remove(mobile);
		byMobile(mobile).put("password", b.optString("password"));
		return new JSONObject();
	}

	private JSONObject changePassword(JSONObject user, JSONObject b) throws JSONException {
		if (!user.getString("password").equals(b.optString("old_password"))) return fail("原密码错误");
		if (b.optString("new_password").isEmpty()) return fail("新密码不能为空");
		user.put("password", b.optString("new_password"));
		return new JSONObject();
	}

	private JSONObject modifyUser(JSONObject user, JSONObject b) throws JSONException {
		if (b.has("realname")) user.put("realname", b.optString("realname"));
		if (b.has("avatar_url")) user.put("avatar_url", b.optString("avatar_url"));
		return pick(user, "id", "loginname", "realname", "avatar_url", "balance");
	}

	private JSONObject newUser(String mobile, String password) throws JSONException {
		JSONObject u = new JSONObject().put("id", ++lastId).put("mobile", mobile).put("loginname", mobile)
				.put("password", password).put("realname", "").put("avatar_url", "").put("balance", 0)
				.put("easemob_passwd", Long.toHexString(random.nextLong()));
		users.put(lastId, u);
		return u;
	}

	private JSONObject byMobile(String mobile) {
		for (JSONObject u : users.values())
			if (mobile.equals(u.optString("mobile"))) return u;
		return null;
	}

	private JSONObject uploadImage(JSONObject b) throws JSONException {
		byte[] data;
		try {
			data = Base64.getMimeDecoder().decode(b.optString("image"));
		} catch (IllegalArgumentException e) {
			data = new byte[0];
		}
		if (data.length == 0) return fail("图片数据有误");
		return new JSONObject().put("url", store(data, b.optString("mimetype", "image/jpeg")));
	}

	// ---- persons and records ----

	private JSONObject savePerson(JSONObject p, JSONObject b) throws JSONException {
		if (b.optString("name").trim().isEmpty()) return fail("姓名不能为空");
		p.put("name", b.optString("name")).put("sex", b.optString("sex")).put("age", b.optInt("age"))
				.put("allergies", b.optString("allergies"));
		if (b.has("avatar_url") || !p.has("avatar_url")) p.put("avatar_url", b.optString("avatar_url"));
		persons.put(p.getInt("id"), p);
		return p;
	}

	private JSONObject saveRecord(int me, JSONObject r, JSONObject b) throws JSONException {
		if (own(persons, r.getInt("person_id"), me) == null) return fail("请选择就诊人");
		if (b.optString("doctor_name").trim().isEmpty()) return fail("医生姓名不能为空");
		copy(r, b, "doctor_name", "hospital", "date_iso", "description").put("images_url", images(b));
		records.put(r.getInt("id"), r);
		return recordView(r);
	}

	private JSONObject recordView(JSONObject r) throws JSONException {
		JSONObject p = persons.get(r.getInt("person_id"));
		return copy(new JSONObject(r.toString()), p, "name", "sex", "age", "allergies")
				.put("images_count", r.getJSONArray("images_url").length());
	}

	private JSONObject recordList(List<JSONObject> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (JSONObject r : list) array.put(recordView(r));
		return new JSONObject().put("medical_records", array);
	}

	// ---- doctors ----

	private void doctor(int id, String name, String title, String hospital, String department, int urgent,
			int outpatient, int inHospital, boolean online) throws JSONException, IOException {
		users.put(id, new JSONObject().put("id", id).put("doctor", true).put("loginname", "doctor" + id)
				.put("realname", name).put("title", title).put("hospital", hospital).put("department", department)
				.put("urgency_ask_price", urgent).put("outpatient_ask_price", outpatient).put("hospital_ask_price", inHospital)
				.put("online", online).put("avatar_url", picture(0x808080 + id)).put("schedule", "周一、周三上午门诊")
				.put("brief", department + "医生，从业十余年。").put("comments", new JSONArray()));
	}

	private JSONObject doctorOf(int id) {
		JSONObject u = users.get(id);
		return u != null && u.optBoolean("doctor") ? u : null;
	}

	private JSONObject myDoctorList(int me) throws JSONException {
		JSONArray array = new JSONArray();
		for (int id : myDoctors.getOrDefault(me, Set.of())) array.put(pick(users.get(id), DOCTOR_KEYS));
		return new JSONObject().put("my_doctors", array);
	}

	private JSONObject addMyDoctor(int me, String code) throws JSONException {
		JSONObject d = code.matches("\\d{1,9}") ? doctorOf(Integer.parseInt(code)) : null;
		if (d == null) return fail("该编号不是医生");
		if (!myDoctors.computeIfAbsent(me, k -> new LinkedHashSet<>()).add(d.getInt("id"))) return fail("该医生已是您的主治医生");
		return pick(d, DOCTOR_KEYS);
	}

	private JSONObject vote(int me, int doctorId, boolean voted) throws JSONException {
		if (doctorOf(doctorId) == null) return fail("医生不存在");
		Set<Integer> set = votes.computeIfAbsent(doctorId, k -> new LinkedHashSet<>());
		if (voted) set.add(me);
		else set.remove(me);
		return new JSONObject().put("voted", voted).put("voted_count", set.size());
	}

	private JSONObject doctorDetail(int me, int doctorId) throws JSONException {
		if (doctorOf(doctorId) == null) return fail("医生不存在");
		Set<Integer> set = votes.getOrDefault(doctorId, Set.of());
		return pick(users.get(doctorId), DOCTOR_KEYS).put("voted", set.contains(me)).put("voted_count", set.size());
	}

	private JSONObject comment(JSONObject user, JSONObject doctor, String text) throws JSONException {
		if (doctor == null) return fail("医生不存在");
		if (text.trim().isEmpty()) return fail("评论内容不能为空");
		String name = user.optString("realname").isEmpty() ? user.optString("loginname") : user.optString("realname");
		JSONObject c = new JSONObject().put("id", ++lastId).put("description", text).put("ctime_iso", now())
				.put("user", new JSONObject().put("id", user.getInt("id")).put("realname", name));
		doctor.getJSONArray("comments").put(c);
		return c;
	}

	// ---- quick questions, reports, regions ----

	private JSONObject askList(int me, String type) throws JSONException {
		JSONArray array = new JSONArray();
		for (JSONObject a : mine(asks, me, null, 0))
			if (type == null || type.equals(a.optString("type")))
				array.put(new JSONObject(a.toString()).put("comments_count", a.getJSONArray("comments").length()));
		return new JSONObject().put("quickly_asks", array);
	}

	private JSONObject addAsk(int me, JSONObject b) throws JSONException {
		if (!b.optString("type").matches("ask|report")) return fail("类型错误");
		if (regionRow(b.optInt("region_id")) == null) return fail("请选择地区");
		JSONObject a = new JSONObject(b.toString()).put("id", ++lastId).put("user_id", me).put("ctime_iso", now())
				.put("images_url", images(b)).put("images_count", images(b).length()).put("comments", new JSONArray());
		asks.put(lastId, a);
		return a;
	}

	private Object[] regionRow(int id) {
		for (Object[] row : REGIONS)
			if ((int) row[0] == id) return row;
		return null;
	}

	private int depth(int id) {
		return id == 0 ? 0 : 1 + depth((int) regionRow(id)[1]);
	}

	private JSONObject region(int id) throws JSONException {
		Object[] row = regionRow(id);
		if (row == null) return fail("地区不存在");
		JSONArray subs = new JSONArray();
		for (Object[] r : REGIONS)
			if ((int) r[1] == id) subs.put(new JSONObject().put("id", r[0]).put("name", r[2]).put("deepth", depth((int) r[0])));
		return new JSONObject().put("id", id).put("name", row[2]).put("deepth", depth(id)).put("sub_regions", subs);
	}

	// ---- follow-ups, urgent calls, money ----

	private JSONObject followUpList(int me, String type) throws JSONException {
		JSONArray array = new JSONArray();
		for (JSONObject f : mine(followUps, me, null, 0))
			if (type == null || type.equals(f.optString("follow_up_type"))) array.put(followUpView(f));
		return new JSONObject().put("follow_ups", array);
	}

	private JSONObject followUpView(JSONObject f) throws JSONException {
		return new JSONObject(f.toString()).put("doctor", pick(users.get(f.getInt("doctor_id")), DOCTOR_KEYS));
	}

	private JSONObject addFollowUp(JSONObject user, JSONObject b) throws JSONException {
		String type = b.optString("follow_up_type");
		JSONObject d = doctorOf(b.optInt("doctor_id"));
		if (!type.matches("outpatient|in_hospital")) return fail("随访类型错误");
		if (d == null) return fail("医生不存在");
		if (b.optInt("days") <= 0 || b.optInt("count") <= 0) return fail("随访间隔和次数须大于0");
		int price = d.optInt(type.equals("outpatient") ? "outpatient_ask_price" : "hospital_ask_price") * b.optInt("count");
		if (!charge(user, price, (type.equals("outpatient") ? "门诊随访 " : "术后随访 ") + d.optString("realname")))
			return fail("余额不足，请充值！");
		JSONObject f = new JSONObject().put("id", ++lastId).put("user_id", user.getInt("id"))
				.put("doctor_id", d.getInt("id")).put("follow_up_type", type).put("days", b.optInt("days"))
				.put("count", b.optInt("count")).put("record_number", b.optString("record_number"))
				.put("images_url", images(b)).put("ctime_iso", now()).put("items", new JSONArray());
		followUps.put(lastId, f);
		return followUpView(f).put("user", pick(user, "id", "balance"));
	}

	private JSONObject addFollowUpItem(JSONObject f, JSONObject b) throws JSONException {
		if (f == null) return fail("随访计划不存在");
		JSONArray items = f.getJSONArray("items");
		if (items.length() >= f.getInt("count")) return fail("随访报告已全部提交");
		JSONObject item = copy(new JSONObject(), b, ITEM_KEYS).put("id", ++lastId)
				.put("medicine_normal", b.optBoolean("medicine_normal")).put("images_url", images(b))
				.put("images_count", images(b).length()).put("ctime_iso", now()).put("is_receive", false);
		items.put(item);
		return item;
	}

	private JSONObject urgencyCall(JSONObject user, JSONObject b) throws JSONException {
		JSONObject d = doctorOf(b.optInt("doctor_id"));
		if (d == null) return fail("医生不存在");
		if (!charge(user, d.optInt("urgency_ask_price"), "紧急呼叫 " + d.optString("realname"))) return fail("余额不足，请充值！");
		JSONObject call = copy(new JSONObject(), b, "description", "expire_count").put("id", ++lastId)
				.put("user_id", user.getInt("id")).put("doctor_id", d.getInt("id")).put("images_url", images(b)).put("ctime_iso", now());
		urgencyCalls.add(call);
		return new JSONObject(call.toString()).put("user", pick(user, "id", "balance"));
	}

	private boolean charge(JSONObject user, int fen, String project) throws JSONException {
		if (user.getInt("balance") < fen) return false;
		user.put("balance", user.getInt("balance") - fen);
		journal(user.getInt("id"), -fen, project);
		return true;
	}

	private void journal(int uid, int fen, String project) throws JSONException {
		journals.add(0, new JSONObject().put("id", ++lastId).put("user_id", uid).put("money", fen)
				.put("project", project).put("datetime_iso", now()));
	}

	private JSONObject journalList(int me) throws JSONException {
		JSONArray array = new JSONArray();
		for (JSONObject j : journals)
			if (j.getInt("user_id") == me) array.put(j);
		return new JSONObject().put("accounting_journals", array);
	}

	private JSONObject paymentNumber(int me, int fen) throws JSONException {
		if (fen <= 0) return fail("充值金额有误");
		String tn = System.currentTimeMillis() + "" + (++lastId);
		payments.put(tn, new JSONObject().put("user_id", me).put("money", fen).put("paid", false).put("credited", false));
		return new JSONObject().put("payment_number", tn);
	}

	private JSONObject paymentQuery(JSONObject user, String tn) throws JSONException {
		JSONObject p = payments.get(tn);
		if (p == null || p.getInt("user_id") != user.getInt("id")) return fail("订单不存在");
		if (!p.getBoolean("paid")) return fail("订单未支付");
		if (!p.getBoolean("credited")) {
			p.put("credited", true);
			user.put("balance", user.getInt("balance") + p.getInt("money"));
			journal(user.getInt("id"), p.getInt("money"), "充值");
		}
		return new JSONObject().put("status_message", "充值成功").put("balance", user.getInt("balance"));
	}

	// ---- helpers ----

	private static int num(List<String> args, int i) {
		return Integer.parseInt(args.get(i));
	}

	private static JSONObject fail(String message) throws JSONException {
		return fail(1, message);
	}

	private static JSONObject fail(int code, String message) throws JSONException {
		return new JSONObject().put("status_code", code).put("status_message", message);
	}

	private static JSONObject orFail(JSONObject o, String message) throws JSONException {
		return o != null ? o : fail(message);
	}

	private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : keys) o.put(k, from.opt(k));
		return o;
	}

	/** Copies keys as given, a missing one as "" (the screens getString them). */
	private static JSONObject copy(JSONObject to, JSONObject from, String... keys) throws JSONException {
		for (String k : keys) to.put(k, from.opt(k) == null ? "" : from.opt(k));
		return to;
	}

	private static JSONArray images(JSONObject b) {
		return b.optJSONArray("images_url") != null ? b.optJSONArray("images_url") : new JSONArray();
	}

	private static JSONObject own(Map<Integer, JSONObject> map, int id, int me) {
		JSONObject o = map.get(id);
		return o != null && o.optInt("user_id") == me ? o : null;
	}

	private static List<JSONObject> mine(Map<Integer, JSONObject> map, int me, String key, int value) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject o : map.values())
			if (o.optInt("user_id") == me && (key == null || o.optInt(key) == value)) list.add(o);
		return list;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private String store(byte[] data, String mime) {
		String name = "img/" + (++lastId);
		images.put(name, data);
		imageTypes.put(name, mime);
		return url + name;
	}

	/** A plain one-colour picture, for banners and doctors' avatars. */
	private String picture(int rgb) throws IOException {
		BufferedImage img = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[320 * 160];
		Arrays.fill(pixels, rgb);
		img.setRGB(0, 0, 320, 160, pixels, 0, 320);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return store(out.toByteArray(), "image/png");
	}
}
