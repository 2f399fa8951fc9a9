/*
 * Holds one custom permission name as a string constant.
 */
package com.quanozo.masses;

public final class Manifest {
    public static final class permission {
        public static final String common =
              "android.permission.BAIDU_LOCATION_SERVICE.quanozo.common";
    }
}
