/*
 * A full-screen image viewer. Callers start it through launchForShowPicOnly, which puts the url in
 * the intent. onCreate hands that url to a Volley NetworkImageView that uses the shared
 * ImageCache.
 */
package com.quanozo.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.quanozo.common.utils.ImageCache;
import com.quanozo.masses.R;

/**
 * Shows one image from its url full screen; a tap closes it.
 */
public class ShowBigImageCommon extends Activity {
    private static final String KEY_URL = "url";

    /**
     * The url travels as the KEY_URL extra, which onCreate reads back.
     */
    public static void launchForShowPicOnly(Activity activity, String url) {
        activity.startActivity(new Intent(activity, ShowBigImageCommon.class).putExtra(KEY_URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_show_big_image);
        NetworkImageView image = (NetworkImageView) findViewById(R.id.image);
        // Each viewer builds its own request queue, but a bitmap already in the shared ImageCache
        // is shown without a new download.
        image.setImageUrl(getIntent().getStringExtra(KEY_URL),
                new ImageLoader(Volley.newRequestQueue(this), ImageCache.getInstance()));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
