/*
 * Turns raw server values into display text: a sex code into a label, and a missing or "null"
 * string into a fixed placeholder.
 */
package com.quanozo.common.utils;

import android.text.TextUtils;

public class StringUtil {

    public static String transferSex(String sex){
        // Only "female", in any letter case, gives the second label; empty, "male" or anything
        // else gives the first.
        return TextUtils.isEmpty(sex)?"男":
                sex.equalsIgnoreCase("male")?"男":
                sex.equalsIgnoreCase("female")?"女":"男";
    }

    public static String toString(String str){
        if(str==null){
            str = "暂无";
        }else if(str.equals("null")){
            str = "暂无";
        }
        return str;
    }
}
