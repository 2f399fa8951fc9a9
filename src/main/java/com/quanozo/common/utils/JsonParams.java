/*
 * Builds the JSON request bodies the app sends to its server, one static builder per kind of
 * request. Each builder fills a fresh JSONObject and returns its toString() text. Nothing is
 * shared between calls and no call order matters. Each method catches JSONException itself, prints
 * the stack trace and still returns whatever keys were put before the failure, so callers get a
 * string rather than a JSONException. Optional text fields are skipped when TextUtils.isEmpty
 * reports them null or zero-length, and list fields are wrapped in JSONArray.
 */
package com.quanozo.common.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static builders; the key names and value types in each method form the wire format,
 * so renaming a key or changing an int parameter to a String changes what the server receives.
 */
public class JsonParams {

    /**
     * Produces a one-key body, e.g. phoneNum "123" gives {"mobile":"123"}; a null phoneNum makes
     * put drop the key, giving {}.
     */
    public static String getRegisterParams(Context context, String phoneNum) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", phoneNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jsonObject.toString();
    }

    /**
     * The userName argument goes out under the mobile key, the same key getRegisterParams and
     * getLoginParams use for the phone number.
     */
    public static String getCaptureParams(String userName, String pwd, String captcha) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", userName);
            jsonObject.put("password", pwd);
            jsonObject.put("captcha", captcha);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Sends the captcha alone, without the phone number and password that getCaptureParams pairs
     * with it.
     */
    public static String getCaptchaParams(Context context, String captcha) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("captcha", captcha);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Same mobile and password keys as getCaptureParams, without the captcha.
     */
    public static String getLoginParams(Context context, String userName, String pwd) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", userName);
            jsonObject.put("password", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Name, sex and age are always put, with age as a JSON number, e.g.
     * {"name":"A","sex":"male","age":30} when both optional fields are empty.
     */
    public static String getPersonParams(Context context, String name, String sex, int age, String allergies, String avatar_url) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("sex", sex);
            jsonObject.put("age", age);
            // An empty allergies string is left out instead of being sent as "", so the key is
            // simply absent from the body.
            if (!TextUtils.isEmpty(allergies)) {
                jsonObject.put("allergies", allergies);
            }
            if (!TextUtils.isEmpty(avatar_url)) {
                jsonObject.put("avatar_url", avatar_url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * doctorId is a String here, so it goes out as JSON text, unlike the int doctor_id in
     * getSendFlower and addUrgentCall.
     */
    public static String getAddDoctor(Context context, String doctorId, String loginName) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("doctor_id", doctorId);
            jsonObject.put("doctor_loginname", loginName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Same single mobile key as getRegisterParams and getNewPwd; all three give identical text for
     * the same number.
     */
    public static String getMobile(Context context, String mobile) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Same three keys as getResetPwd and getCaptureParams, so all three produce identical bodies
     * for the same arguments.
     */
    public static String getForgetPwd(Context context, String mobile,String password,String captcha) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", mobile);
            jsonObject.put("password", password);
            jsonObject.put("captcha",captcha);
        } catch (JSONException e) {
            e.printStackTrace();
        }
                    return jsonObject.toString();
    }

    /**
     * money is sent as a JSON string, not a number, e.g. "12.5" gives {"money":"12.5"}.
     */
    public static String getMoney(Context context, String money) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("money", money);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Callers must pass the count first and the doctor id second; both are ints, so the compiler
     * cannot catch a swap.
     */
    public static String getSendFlower(Context context, int nums, int doctor_id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("doctor_id", doctor_id);
            jsonObject.put("number", nums);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Paging pair sent as numbers, e.g. start 20 and size 10 give {"start":20,"size":10}.
     */
    public static String getLoadList(Context context, int start, int size) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("start", start);
            jsonObject.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The five text fields are put unconditionally, so a null one is dropped from the body rather
     * than sent as null.
     */
    public static String getAddDocument(Context context, String person_id, String doctor_name, String hospital, String time, String desc,String imgUrls[]) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("person_id", person_id);
            jsonObject.put("doctor_name", doctor_name);
            jsonObject.put("hospital",hospital);
            jsonObject.put("time",time);
            jsonObject.put("desc",desc);
            JSONArray array=null;
            // A null or zero-length imgUrls leaves array null, which decides the image_url
            // handling below.
            if(imgUrls!=null && imgUrls.length>0){
                array=new JSONArray();
                for(String url:imgUrls){
                    array.put(url);
                }
            }
			// The URLs go out as one JSON-encoded string, not a nested array: {"a","b"} gives
			// "image_url":"[\"a\",\"b\"]". With no URLs, putting null drops image_url from the
			// body.
			jsonObject.put("image_url", array != null ? array.toString() : null);
		} catch (JSONException e) {
            e.printStackTrace();
        }


        return jsonObject.toString();
    }

    /**
     * Gives the same output as getMobile for the same number.
     */
    public static String getNewPwd(String mobile) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static String getResetPwd(String mobile, String pwd, String captcha) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", mobile);
            jsonObject.put("password", pwd);
            jsonObject.put("captcha", captcha);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * img is sent unchanged under image, with its type under mimetype; this method does no
     * encoding of its own.
     */
    public static String getUploadImgParam(String img, String mime) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("image", img);
            jsonObject.put("mimetype", mime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Same rules as getPersonParams: name, sex and age always, allergies and avatar_url only when
     * non-empty.
     */
    public static String getModifyPersonParam(String name, String sex, int age, String allergies, String avatarUrl) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("sex", sex);
            jsonObject.put("age", age);
            if(!TextUtils.isEmpty(allergies)) {
                jsonObject.put("allergies", allergies);
            }
            if (!TextUtils.isEmpty(avatarUrl)) {
                jsonObject.put("avatar_url", avatarUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * personId goes as a number and doctor_name always; hospital, date_iso and description are
     * added only when non-empty.
     */
    public static String getAddRecordParam(int personId, String doctorName, String hospital, String date, String description, ArrayList<String> strs) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("person_id", personId);
            jsonObject.put("doctor_name", doctorName);
            if(!TextUtils.isEmpty(hospital)) {
                jsonObject.put("hospital", hospital);
            }
            if(!TextUtils.isEmpty(date)) {
                jsonObject.put("date_iso", date);
            }
            if(!TextUtils.isEmpty(description)) {
                jsonObject.put("description", description);
            }
            // images_url is added as a real JSON array only when there is at least one URL, e.g.
            // ["u1"] gives "images_url":["u1"]; otherwise the key is absent.
            if (strs != null && strs.size() > 0) {
                JSONArray json = new JSONArray(strs);
                jsonObject.put("images_url", json);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Same optional-field rules as getAddRecordParam, but with no person_id key.
     */
    public static String getModifyRecordParam(String doctorName, String hospital, String date, String description, ArrayList<String> strs) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("doctor_name", doctorName);
            if(!TextUtils.isEmpty(hospital)) {
                jsonObject.put("hospital", hospital);
            }
            if(!TextUtils.isEmpty(date)) {
                jsonObject.put("date_iso", date);
            }
            if(!TextUtils.isEmpty(description)) {
                jsonObject.put("description", description);
            }
            // images_url is always present here, unlike in getAddRecordParam.
            if (strs != null && strs.size() > 0) {
                JSONArray json = new JSONArray(strs);
                jsonObject.put("images_url", json);
            } else {
                JSONArray json = new JSONArray();
                jsonObject.put("images_url", json);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Old and new passwords go as given under old_password and new_password.
     */
    public static String changePwd(String old_password, String new_password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("old_password", old_password);
            jsonObject.put("new_password", new_password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The nickname argument is sent under the realname key; both values are put unconditionally,
     * so a null one removes its key.
     */
    public static String modifyUser(String nickname, String url) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("realname", nickname);
            jsonObject.put("avatar_url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * type is fixed to "ask", which sets this body apart from addInspectionReport's "report" body
     * that shares region_id, description and images_url.
     */
    public static String addFastAsk(int regionId, String desc, String lasttime, String burstReason, String medicine, String surgery, String disease, String department, List<String> images_url) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "ask");
            jsonObject.put("region_id", regionId);
            jsonObject.put("description", desc);
            jsonObject.put("last_time", lasttime);
            jsonObject.put("burst_reason", burstReason);
            jsonObject.put("medicine", medicine);
            jsonObject.put("surgery", surgery);
            jsonObject.put("genetic_disease", disease);
            jsonObject.put("department", department);
            // The image list is wrapped even when empty, unlike in getAddRecordParam, so an empty
            // list gives "images_url":[].
            JSONArray json = new JSONArray(images_url);
            jsonObject.put("images_url", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String addUrgentCall(int doctorId, int hour, String desc, List<String> urls) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("doctor_id", doctorId);
            jsonObject.put("description", desc);
            // The hour argument is sent under expire_count.
            jsonObject.put("expire_count", hour);
            JSONArray json = new JSONArray(urls);
            jsonObject.put("images_url", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * recordNum goes under record_number as text and type under follow_up_type; days and count go
     * as numbers.
     */
    public static String addFollowUpBrief(String recordNum, int doctorId, int days, int count, String type, List<String> pics) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("doctor_id", doctorId);
            jsonObject.put("follow_up_type", type);
            jsonObject.put("days", days);
            jsonObject.put("count", count);
            jsonObject.put("record_number", recordNum);
            JSONArray json = new JSONArray(pics);
            jsonObject.put("images_url", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * medicine_normal goes as a JSON boolean, while every measurement, such as body_temperature
     * "36.8", goes as a string exactly as passed. The blood pressure arguments map to
     * high_blood_pressure and low_blood_pressure, with the word order swapped from the parameter
     * names.
     */
    public static String addFollowUpDetail(boolean medicine_normal, String wound_status, String pain_status, String food_status, String symptom_status, String description, String body_temperature, String blood_glucose, String blood_high_pressure, String blood_low_pressure, String urine, List<String> pics) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("medicine_normal", medicine_normal);
            jsonObject.put("wound_status", wound_status);
            jsonObject.put("pain_status", pain_status);
            jsonObject.put("food_status", food_status);
            jsonObject.put("symptom_status", symptom_status);
            jsonObject.put("description", description);
            jsonObject.put("body_temperature", body_temperature);
            jsonObject.put("blood_glucose", blood_glucose);
            jsonObject.put("high_blood_pressure", blood_high_pressure);
            jsonObject.put("low_blood_pressure", blood_low_pressure);
            JSONArray json = new JSONArray(pics);
            jsonObject.put("images_url", json);
            jsonObject.put("urine", urine);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Sends age from mAge as a number and sex as text, with type fixed to "report".
     */
    public static String addInspectionReport(int regionId, String sex, int mAge, String reportType, String mDesc, List<String> images_url) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "report");
            jsonObject.put("region_id", regionId);
            jsonObject.put("sex", sex);
            jsonObject.put("age", mAge);
            jsonObject.put("report_type", reportType);
            jsonObject.put("description", mDesc);
            JSONArray json = new JSONArray(images_url);
            jsonObject.put("images_url", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
