/*
 * Builds the REST calls the app makes and hands each one to a shared HttpManager without waiting
 * for a reply. Most methods join Constant.HOST_URI with a resource path, sometimes add ids or
 * query values, and build a JSON body either through a JsonParams helper or inline with
 * JSONObject. They then call httpManager.addApiRequest with a Volley method code, the URL, the
 * body string or null, a caller-chosen requestId and an Android Handler. Every method returns
 * void, so any reply reaches the caller only through what HttpManager does with that Handler and
 * requestId. One instance is created lazily by getInstance, and it keeps the application Context
 * that some JsonParams helpers need.
 */
package com.quanozo.common.utils;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.quanozo.common.application.HaoyishengApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Request methods passed to HttpManager: 0 GET, 1 POST, 2 PUT, 3 DELETE
public class HttpService {

	/**
	 * Shared instance, built on the first getInstance call and returned unchanged afterwards.
	 */
	private static HttpService httpService;
	/**
	 * The one manager every request in this class is queued through, obtained once when the
	 * instance is built.
	 */
	private HttpManager httpManager;
	/**
	 * Holds the application Context, not the caller's, so a static singleton keeps no Activity
	 * alive. It is passed to the JsonParams helpers that take a Context.
	 */
	private Context mContext;
	
	public static String API = "market.MarketAPI";
	
	/**
	 * Only the first call uses the context argument, which must then be non-null. Later calls
	 * return the existing instance and ignore whatever context they are given.
	 */
	public static HttpService getInstance(Context context){
		if(httpService == null){
			httpService = new HttpService(context.getApplicationContext());			
		}		
		return httpService;		
	}
	
	/**
	 * Private, so getInstance is the only way in. The manager is also fetched through its own
	 * getInstance, using the same application context.
	 */
	private HttpService(Context context){
		this.mContext = context;
		httpManager = HttpManager.getInstance(context);
	}
	
	/**
	 * Builds a two-field JSON body inline and posts it to HOST_URI + "users" with the fixed
	 * request id 11. If put throws, the exception is printed and the request still goes out with
	 * whatever the object holds.
	 */
	public void testPost(Handler handler) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mobile", "13800000001");
			jsonObject.put("password", "password");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String params = jsonObject.toString();
		String url = Constant.HOST_URI + "users";
		httpManager.addApiRequest( Request.Method.POST, url, params, 11, handler );
	}
	
	/**
	 * The ids are fixed, so the URL is always HOST_URI + "user/7/person/2". A null body means only
	 * the URL is sent.
	 */
	public void testGet(Handler handler) {
		int userId = 7;
		int personId = 2;
		String url = Constant.HOST_URI + "user/" + userId + "/person/" + personId;
		httpManager.addApiRequest( Request.Method.GET, url, null, 11, handler );
	}
	
	/**
	 * Uses the same URL as testGet; only the method code changes, which makes this a DELETE.
	 */
	public void testDelete(Handler handler) {
		int userId = 7;
		int personId = 2;
		String url = Constant.HOST_URI + "user/" + userId + "/person/" + personId;
		httpManager.addApiRequest( Request.Method.DELETE, url, null, 11, handler );
	}
	
	/**
	 * Sends a PUT to the same fixed person URL. Age is put as the string "26", so the JSON carries
	 * it quoted rather than as a number.
	 */
	public void testPut(Handler handler, int page_size) {
		int userId = 7;
		int personId = 2;
		String url = Constant.HOST_URI + "user/" + userId + "/person/" + personId;
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("name", "13800000002");
			jsonObject.put("sex", "password");
			jsonObject.put("age", "26");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String params = jsonObject.toString();
		httpManager.addApiRequest( Request.Method.PUT, url, params, 11, handler );
	}
	
	
	public void xxxxx(){
		
	}
	
	/**注册*/
	public void registerUser(Handler handler, int requestId, String mobile,
			String passwd, String captcha) {
		// The body comes from JsonParams.getCaptureParams with the three raw values and no
		// Context, then is posted to "api/users".
		String params = JsonParams.getCaptureParams(mobile, passwd, captcha);
		StringBuilder builder = new StringBuilder();
		builder.append(Constant.HOST_URI).append("api/users");
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params,
				requestId, handler);
	}
	
	/** 获取验证码 */
	public void getCaptcha(Handler handler, int requestId, String phonenum) {
		// This helper takes the Context as well as the phone number. The result is posted to
		// "api/user/captcha".
		String params = JsonParams.getRegisterParams(mContext, phonenum);
		httpManager.addApiRequest(Request.Method.POST,
				Constant.HOST_URI + "api/user/captcha", params, requestId, handler);
	}
	
	/**
	 * The caller supplies both the method code and the full URI, so only the body is built here.
	 * crud must be one of the Volley Request.Method values listed at the top of the class.
	 */
	public void putCaptcha(Handler handler, int requestId, int crud, String uri, String captcha){
		String params = JsonParams.getCaptchaParams(mContext, captcha);
		httpManager.addApiRequest(crud, uri, params, requestId, handler);
	}
	
	// 登陆
	public void login(Handler handler, int requestId, String mobile, String pwd) {
		// The login body is built with the Context, then posted to "api/user/login".
		String params = JsonParams.getLoginParams(mContext, mobile, pwd);
		StringBuilder builder = new StringBuilder();
		builder.append(Constant.HOST_URI).append("api/user/login");
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params,
				requestId, handler);
	}
	
	//添加觅方
	public void addPerson(Handler handler, int requestId, String name,
			String sex, int age, String allergies,
			String avatar_url) {
		
		// The person fields go straight into the helper. The URL has no id because the server is
		// sent a new record.
		String params = JsonParams.getPersonParams(mContext, 
				name, sex, age, allergies, avatar_url);
		
		StringBuilder builder = new StringBuilder();
		builder.append(Constant.HOST_URI).append("api/persons");
		
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params,
				requestId, handler);
	}
	
	/** 修改觅方 */
	public void modifyPerson(Handler handler, int requestId, int id, String name,
			String sex, int age, String allergies, String avatar_url) {
		
		StringBuilder builder = new StringBuilder();
		// The id becomes the last path segment, e.g. id 15 gives HOST_URI + "api/person/15". This
		// is the same URL that deletePerson and getPerson(int) use, so the PUT method is what
		// makes it an update.
		builder.append(Constant.HOST_URI).append("api/person/").append(id);
		String params = JsonParams.getModifyPersonParam(name, sex, age, allergies, avatar_url);
		// Writes the JSON body to standard output before queuing it.
		System.out.println(params);
		httpManager.addApiRequest(Request.Method.PUT, builder.toString(), params, requestId, handler);
	}
	
	/** 获取所有的觅方信息 */
	public void getPersons(Handler handler, int requestId, int uid) {
		// The user segment is read from the application singleton's getUid() at call time, e.g.
		// uid 42 gives ".../api/user/42/persons".
		StringBuilder builder = new StringBuilder();
		builder.append(Constant.HOST_URI).append("api/user/")
			.append(HaoyishengApplication.getInstance().getUid()).append("/persons");
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 获取觅方详细 */
	public void getPerson(Handler handler, int requestId, int uid, String personid) {
		// Scoped to the current user through getUid(). personid is appended exactly as given with
		// no URL encoding, so it must already be a valid path segment.
		StringBuilder builder = new StringBuilder();
		builder.append(Constant.HOST_URI).append("api/user/")
			.append(HaoyishengApplication.getInstance().getUid())
			.append("/person/").append(personid);
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 获取头像 */
	public void getIcon(Handler handler, int requestId, int crud, String uri) {
		// Like putCaptcha, the method code and the full URI come from the caller. No body is sent.
		httpManager.addApiRequest(crud, uri, null, requestId, handler);
	}
	
	/** 添加主治医生 */
	public void addDoctor(Handler handler, int requestId, String code, String name) {
		StringBuilder builder = new StringBuilder();
		builder.append(Constant.HOST_URI).append("api/my_doctors");
		
		// The doctor code and name are passed to the helper together with the Context. The result
		// is posted to "api/my_doctors".
		String params = JsonParams.getAddDoctor(mContext, code, name);
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params, requestId, handler);
	}
	
	
	/** 获取所有主治医生*/
	public void getDoctors(Handler handler, int requestId) {
		// Uses the same path as addDoctor; GET instead of POST is what turns this into a list
		// request.
		StringBuilder builder = new StringBuilder();
		builder.append(Constant.HOST_URI).append("api/my_doctors");
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 忘记密码,获取验证码*/
	public void getCaptchaForgetPwd(Handler handler, int requestId, String mobile){
		StringBuilder builder = new StringBuilder();
		
		// The body is built from the mobile number and the Context.
		String params = JsonParams.getMobile(mContext, mobile);
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params, requestId, handler);
	}
	
	/** 忘记密码 */
	public void forgetPwd(Handler handler, int requestId, String mobile, String pwd, String captcha){
		StringBuilder builder = new StringBuilder();
		
		// Mobile number, new password and captcha are put into one body with the Context.
		String params = JsonParams.getForgetPwd(mContext, mobile, pwd, captcha);
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params, requestId, handler);
	}
	
	/**充值*/
	public void charge(Handler handler, int requestId, String tn) {
		StringBuilder builder = new StringBuilder();
		// tn is appended verbatim as the last segment, e.g. tn "abc" gives
		// ".../api/payment_query/abc". It must therefore contain no characters that need encoding.
		builder.append(Constant.HOST_URI).append("api/payment_query/").append(tn);
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 送花 */
	public void sendFlower(Handler handler, int requestId, int id, int number) {
		StringBuilder builder = new StringBuilder();
		builder.append(Constant.HOST_URI).append("api/flowers");
		
		// The helper takes number before id, the reverse of this method's own parameter order. Any
		// change to either signature has to keep that mapping.
		String params = JsonParams.getSendFlower(mContext, number, id);
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params, requestId, handler);		
	}
	
	/**充值列表*/
	public void chargeList(Handler handler, int requestId, int page, int page_size) {
		StringBuilder builder = new StringBuilder();
		// The path fixes page 1 and size 5000 and takes the user id from getUid(), so the whole
		// journal is requested in one call. For example, uid 42 gives
		// ".../api/accounting_journals/42/page/1/size/5000".
		builder.append(Constant.HOST_URI).append("api/accounting_journals/")
			.append(HaoyishengApplication.getInstance().getUid())
			.append("/page/1/size/5000");
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 添加病历资料 */
	public void addDocument(Handler handler, int requestId, String id, 
			String doctorName, String hospital, String time, String desc, 
			String[] imgUrls){
		StringBuilder builder = new StringBuilder();
		
		// The image URLs travel inside the body together with the text fields.
		String params = JsonParams.getAddDocument(mContext, id, doctorName, hospital, time, desc, imgUrls);
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params, requestId, handler);
	}
	
	/** 获取病历资料显示列表 */
	public void getDocumentList(Handler handler, int requestId) {
		StringBuilder builder = new StringBuilder();
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 获取病历资料详细 */
	public void getDocument(Handler handler, int requestId){
		StringBuilder builder = new StringBuilder();
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 获取医生信息 */
	public void getDoctor(Handler handler, int requestId, int docter_id) {
		StringBuilder builder = new StringBuilder();
		// Uses the singular "my_doctor" path, unlike the plural "my_doctors" used by addDoctor,
		// getDoctors and voteDoctor.
		builder.append(Constant.HOST_URI).append("api/my_doctor/").append(docter_id);
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 找回密码获取验证码 */
	public void findPwdCaptcha(Handler handler, int requestId, String mobile){
		StringBuilder builder = new StringBuilder();
		// Only the mobile number goes into the body for this step.
		String params = JsonParams.getNewPwd(mobile);
		builder.append(Constant.HOST_URI).append("api/user/retrieve_password");
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params, requestId, handler);
	}
	
	/** 重置密码 */
	public void resetPwd(Handler handler, int requestId, String mobile, String pwd, String captcha){
		StringBuilder builder = new StringBuilder();
		// Uses the same path as findPwdCaptcha. The POST there asks for a code, while this PUT
		// sends the mobile, new password and captcha together.
		builder.append(Constant.HOST_URI).append("api/user/retrieve_password");
		String params = JsonParams.getResetPwd(mobile, pwd, captcha);
		
		httpManager.addApiRequest(Request.Method.PUT, builder.toString(), params, requestId, handler);
	}
	
	/** 上传图片 */
	public void uploadImg(Handler handler, int requestId, String image, String mimetype) {
		StringBuilder builder = new StringBuilder();
		builder.append(Constant.HOST_URI).append("api/images");
		
		// Both the image string and its mimetype are wrapped in the JSON body by the helper, and
		// the server path carries no id.
		String params = JsonParams.getUploadImgParam(image, mimetype);
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params, requestId, handler);
	}
	
	/** 获取所有的觅方信息 */
	public void getPersons(Handler handler, int requestId) {
		StringBuilder builder = new StringBuilder();
		builder.append(Constant.HOST_URI).append("api/persons");
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 删除觅方 */
	public void deletePerson(Handler handler, int requestId, int id){
		StringBuilder builder = new StringBuilder();
		// Same URL as modifyPerson and getPerson(int), e.g. id 15 gives ".../api/person/15". Only
		// the DELETE method tells the operation apart.
		builder.append(Constant.HOST_URI).append("api/person/").append(id);
		
		httpManager.addApiRequest(Request.Method.DELETE, builder.toString(), null, requestId, handler);
	}
	
	/** 获取觅方详细 */
	public void getPerson(Handler handler, int requestId, int id) {
		StringBuilder builder = new StringBuilder();
		builder.append(Constant.HOST_URI).append("api/person/").append(id);
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 获取所有病历资料信息 */
	public void getRecords(Handler handler, int requestId){
		StringBuilder builder = new StringBuilder();
		// With no person id, this overload lists every record at "api/medical_records".
		builder.append(Constant.HOST_URI).append("api/medical_records");
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 获取该觅方所有病历资料信息*/
	public void getRecords(Handler handler, int requestId, int id){
		StringBuilder builder = new StringBuilder();
		// Adds "/person/{id}" to the records collection, e.g. id 3 gives
		// ".../api/medical_records/person/3".
		builder.append(Constant.HOST_URI).append("api/medical_records/person/").append(id);
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);	
	}
	
	/** 添加病历资料 */
	public void addRecord(Handler handler,int requestId, int id, String doctorName, 
			String hospital, String date, String description, ArrayList<String> strings) {
		
		StringBuilder builder = new StringBuilder();
		builder.append(Constant.HOST_URI).append("api/medical_records");
		
		// The path carries no id, so the id reaches the server only inside this body.
		String params = JsonParams.getAddRecordParam(id, doctorName, hospital, date, description, strings);
		
		System.out.println(params);
		
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params, requestId, handler);	
	}
	
	/** 修改病历资料 */
	public void modifyRecord(Handler handler, int requestId, int id, String doctorName, 
			String hospital, String date, String description, ArrayList<String> strings){
		StringBuilder builder = new StringBuilder();
		// Here the id goes into the path, and the helper builds the body without it.
		builder.append(Constant.HOST_URI).append("api/medical_record/").append(id);
		
		String params = JsonParams.getModifyRecordParam(doctorName, hospital, date, description, strings);
		System.out.println("recordId:" + id);
		System.out.println(params);
		httpManager.addApiRequest(Request.Method.PUT, builder.toString(), params, requestId, handler);
	}
	
	/** 获取病历资料详细 */
	public void getRecord(Handler handler, int requestId, int recordId){
		StringBuilder builder = new StringBuilder();
		// Same singular "medical_record/{id}" path that modifyRecord uses with PUT.
		builder.append(Constant.HOST_URI).append("api/medical_record/").append(recordId);
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 修改密码 */
	public void changePwd(Handler handler, int requestId, String old_password, String new_password) {
		StringBuilder builder = new StringBuilder();
		builder.append(Constant.HOST_URI).append("api/user/change_password");
		
		// Old and new passwords go into one body sent by PUT to "api/user/change_password".
		String params = JsonParams.changePwd(old_password, new_password);
		httpManager.addApiRequest(Request.Method.PUT, builder.toString(), params, requestId, handler);
	}
	
	/** 修改用户信息 */
	public void modifyUserInfo(Handler handler, int requestId, int user_id, String name, String avatar) {
		StringBuilder builder = new StringBuilder();
		// Unlike getPersons, this uses the user_id argument in the path instead of reading
		// getUid().
		builder.append(Constant.HOST_URI).append("api/user/").append(user_id);
		
		String params = JsonParams.modifyUser(name, avatar);
		httpManager.addApiRequest(Request.Method.PUT, builder.toString(), params, requestId, handler);
	}
	
	/** 获取账户信息  */
	public void getAccountMoney(Handler handler, int requestId, int user_id) {
		StringBuilder builder = new StringBuilder();
		// The user id is the last path segment, e.g. 42 gives ".../api/account_money/42".
		builder.append(Constant.HOST_URI).append("api/account_money/").append(user_id);
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 获取区域 */
	public void getRegion(Handler handler, int requestId, int region_id) {
		StringBuilder builder = new StringBuilder();
		// The query key is spelled "deepth" as the code has it. For example, region_id 5 gives
		// ".../api/region/5?deepth=1".
		builder.append(Constant.HOST_URI).append("api/region/")
			.append(region_id).append("?deepth=1");
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 发起快速问答 */
	public void addFastAsk(Handler handler, int requestId, int user_id, int region_id,
			String desc, String time, String contagious, String medicine,
			String surgery, String disease, String tag, List<String> url_list) {
		StringBuilder builder = new StringBuilder();
		// user_id goes only into the path, and region_id and the remaining fields go only into the
		// body.
		builder.append(Constant.HOST_URI).append("api/users/")
			.append(user_id).append("/quickly_asks");
				
		String params = JsonParams.addFastAsk(region_id, desc, time, contagious, 
				medicine, surgery, disease, tag, url_list);
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params, requestId, handler);
	}
	
	/** 获取轮播图数据 */
	public void getBanners(Handler handler, int requestId) {
		StringBuilder builder = new StringBuilder();
		// A fixed path with no parameters and no body.
		builder.append(Constant.HOST_URI).append("api/banner/user");
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 获取快速问答列表 */
	public void getFastAskList(Handler handler, int requestId, int user_id) {
		StringBuilder builder = new StringBuilder();
		// Shares the quickly_asks collection with getInspectionReportList; the query value "ask"
		// rather than "report" selects this list.
		builder.append(Constant.HOST_URI).append("api/users/")
			.append(user_id)
			.append("/quickly_asks?type=ask");
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 获取快速问答详情*/
	public void getFastAskListReply(Handler handler, int requestId, long ask_id) {
		StringBuilder builder = new StringBuilder();
		// ask_id is a long. getInspectionReportListReply builds the same URL from its own id.
		builder.append(Constant.HOST_URI).append("api/quickly_asks/").append(ask_id)
			.append("/comments");
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 添加紧急呼叫 */
	public void addUrgentCall(Handler handler, int requestId, int doctor_id, int time, 
			String desc, List<String> listPath) {
		StringBuilder builder = new StringBuilder();
		builder.append(Constant.HOST_URI).append("api/urgency_calls");
		
		// The doctor id, time, description and path list all go into one body posted to
		// "api/urgency_calls".
		String params = JsonParams.addUrgentCall(doctor_id, time, desc, listPath);
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params, requestId, handler);
	}
	
	/** 获取术后跟踪列表 */
	public void getFollowUpList(Handler handler, int requestId, String type){
		StringBuilder builder = new StringBuilder();
		// type is appended without URL encoding, so it must already be a valid query value, e.g.
		// "x" gives ".../api/follow_ups?follow_up_type=x".
		builder.append(Constant.HOST_URI).append("api/follow_ups?follow_up_type=").append(type);
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 添加随访，术后跟踪简表 */
	public void addFollowUpBrief(Handler handler, int requestId, String type, 
			String record_num, int doctor_id, int days, int count, List<String> url_list) {
		StringBuilder builder = new StringBuilder();
		builder.append(Constant.HOST_URI).append("api/follow_ups");
		
		// The helper takes type after count, not in this method's order, so the arguments are
		// reordered here on purpose.
		String params = JsonParams.addFollowUpBrief(record_num, doctor_id, days, count, type, url_list);
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params, requestId, handler);
	}
	
	/** 获取术后跟踪计划详细 */
	public void getFollowUpDetails(Handler handler, int requestId, int follow_up_id) {
		StringBuilder builder = new StringBuilder();
		// Same collection that addFollowUpBrief posts to, with the plan id as the path segment.
		builder.append(Constant.HOST_URI).append("api/follow_ups/").append(follow_up_id);
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 添加随访计划详情 */
	public void addFollowUpDetail(Handler handler, int requestId, int follow_up_id, 
			boolean medicine_normal, String wound_status, String pain_status,
			String food_status, String symptom_status, String description,
			String body_temperature, String blood_glucose, String blood_high_pressure,
			String blood_low_pressure, String urine, List<String> url_list) {
		StringBuilder builder = new StringBuilder();
		// Items are nested under one plan, e.g. id 9 gives ".../api/follow_ups/9/follow_up_items".
		builder.append(Constant.HOST_URI).append("api/follow_ups/").append(follow_up_id)
			.append("/follow_up_items");
		
		// All twelve item values are handed over in order. medicine_normal is the only boolean,
		// and everything else is passed as a String or a list.
		String params = JsonParams.addFollowUpDetail(medicine_normal, wound_status,
				pain_status, food_status, symptom_status, description, body_temperature,
				blood_glucose, blood_high_pressure, blood_low_pressure, urine, url_list);
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params, requestId, handler);
	}

	public void updateFollowUpDetail() {
		
	}
	
	/** 添加医生评论 */
	public void addDoctorCommetn(Handler handler, int requestId, int id, String comment) {
		StringBuilder builder = new StringBuilder();
		// Uses the plural public "doctors" path, not "my_doctors".
		builder.append(Constant.HOST_URI).append("api/doctors/")
		.append(id).append("/comments");
		
		// The body is built inline with the single key "description". With org.json, putting a
		// null comment removes the key, so the body becomes "{}".
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("description", comment);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String params = jsonObject.toString();
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params, requestId, handler);
	}
	
	/** 获取医生评论 */
	public void getDoctorComment(Handler handler, int requestId, int doctor_id) {
		StringBuilder builder = new StringBuilder();
		// Same URL as addDoctorCommetn; GET instead of POST reads the comments.
		builder.append(Constant.HOST_URI).append("api/doctors/")
		.append(doctor_id).append("/comments");
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 医生投票 */
	public void voteDoctor(Handler handler, int requestId, int doctor_id, boolean voted) {
		StringBuilder builder = new StringBuilder();
		// Same path family as addDoctor and getDoctors, with the doctor id appended and sent as a
		// PUT.
		builder.append(Constant.HOST_URI).append("api/my_doctors/").append(doctor_id);
		
		JSONObject jsonObject = new JSONObject();
		try {
			// Stored as a JSON boolean, so the body is {"voted":true} or {"voted":false}.
			jsonObject.put("voted", voted);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String params = jsonObject.toString();
		httpManager.addApiRequest(Request.Method.PUT, builder.toString(), params, requestId, handler);
	}
	
	/** 添加报告解读 */
	public void addInspectionReport(Handler handler, int requestId, 
			int user_id, int region, String sex, 
			int age, String report_type, String desc, 
			List<String> url_list) {
		
		StringBuilder builder = new StringBuilder();
		// Posts to the same quickly_asks endpoint as addFastAsk. Only the body built by
		// addInspectionReport tells the two kinds apart.
		builder.append(Constant.HOST_URI).append("api/users/").append(user_id)
			.append("/quickly_asks");
		
		String params = JsonParams.addInspectionReport(region, sex, age, 
				report_type, desc, url_list);
		httpManager.addApiRequest(Request.Method.POST, builder.toString(), params, requestId, handler);
	}
	
	
	/** 获取审查报告列表 */
	public void getInspectionReportList(Handler handler, int requestId, 
			int user_id) {
		
		StringBuilder builder = new StringBuilder();
		// The query value "report" selects this list from the shared quickly_asks collection.
		builder.append(Constant.HOST_URI).append("api/users/")
			.append(user_id).append("/quickly_asks?type=report");
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	/** 获取审查报告回复 */
	public void getInspectionReportListReply(Handler handler, int requestId, long report_id) {
		StringBuilder builder = new StringBuilder();
		// Builds the same comments URL as getFastAskListReply, e.g. id 12 gives
		// ".../api/quickly_asks/12/comments".
		builder.append(Constant.HOST_URI).append("api/quickly_asks/").append(report_id)
			.append("/comments");
		
		httpManager.addApiRequest(Request.Method.GET, builder.toString(), null, requestId, handler);
	}
	
	
	
}
