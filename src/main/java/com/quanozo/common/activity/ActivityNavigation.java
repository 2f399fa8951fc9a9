/*
 * A navigation activity that adds nothing to ActivityFragmentBase's inherited behaviour.
 */
package com.quanozo.common.activity;

public class ActivityNavigation extends ActivityFragmentBase {
}
