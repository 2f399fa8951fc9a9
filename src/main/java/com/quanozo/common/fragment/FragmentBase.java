package com.quanozo.common.fragment;

import android.support.v4.app.Fragment;

/** Base of the tab fragments of ActivityMain. */
public class FragmentBase extends Fragment {
}
