/*
 * Shared static constants: the message codes that HttpManager puts on Handler messages, base and
 * derived URLs, broadcast action strings and fixed string keys.
 */
package com.quanozo.common.utils;

public class Constant {

    //////////////////////// HTTP /////////////////////////////////

    /**
     * 网络访问相应码
     */
    public static final int MSGCODE_HTTP_ERROR = 0;
    /**
     * HttpManager sends 0 as the message code when a request fails and 1 when a response arrives,
     * so handlers tell the two outcomes apart by msg.what.
     */
    public static final int MSGCODE_HTTP_RESPONSE = 1;

    public static String HOST_URI = "https://m.clinic-app.example/";
    public static String HOST_API_URL_HTTPS = "https://mobile.appchina.com/market/api";
    /**
     * Concatenated once when the class initializes, so a later assignment to the non-final
     * HOST_URI does not change this value.
     */
    public static String CHARGE_URL = HOST_URI + "api/payment_number/";
    public static String MODE = "00";

    ///////////////////////////////////////////////////////////////
    public static String FRIEND_ACTION = "com.haoyisheng.addfriend";
    public static String UPDATE_MONEY_ACTION = "com.haoyisheng.updatemoney";
    // 请求消息
    public static final String ACTION_FOR_MODIFY_RECORD = "action_for_modify_record";
    public static final String ACTION_FOR_MODIFY_PERSON = "action_for_modify_person";
    public static final String NEW_FRIENDS_USERNAME = "haoyisheng_user";
    public static final String NEW_FRIENDS_ID = "100001";
    public static final String HOSPITAL = "in_hospital";// 门诊或者住院患者
    public final static String OUT_PATIENT = "outpatient";
    public static final String IS_FIRST = "is_first";
}
