/*
 * Shows a sample medical record on the add-record layout. It fills the form with fixed sample
 * text, hides the save action and puts three sample images into the image strip. onCreate sets the
 * layout, then initView looks up the views, then setView fills them. setView must run after
 * initView because it uses the fields initView assigns. launch opens the screen from another
 * activity with no extras.
 */
package com.quanozo.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanozo.common.utils.DeviceUtil;
import com.quanozo.common.widget.LinearBreakedLayout;
import com.quanozo.masses.R;

public class ActivityDemoRecord extends ActivityBase {
    /**
     * Holds this activity, set in onCreate before initView and setView run; it serves as the
     * Context for the new image views and for DeviceUtil calls.
     */
    private Activity mActivity;
    private EditText et_medical_record_doctor_name, et_medical_record_hospital_name, et_medical_record_time,
            et_medical_record_desc;
    private TextView tv_add_medical_choose, tv_save;
    private LinearBreakedLayout lbl_add_medical_add_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_medical_record);
        mActivity = this;

        setTitle("病历样本");
        initView();
        setView();
    }

    private void initView() {
        et_medical_record_doctor_name = (EditText) findViewById(R.id.et_medical_record_doctor_name);
        et_medical_record_hospital_name = (EditText) findViewById(R.id.et_medical_record_hospital_name);
        et_medical_record_time = (EditText) findViewById(R.id.et_medical_record_time);
        et_medical_record_desc = (EditText) findViewById(R.id.et_medical_record_desc);
        tv_add_medical_choose = (TextView) findViewById(R.id.tv_add_medical_choose);
        tv_save = (TextView) findViewById(R.id.tv_save);
        lbl_add_medical_add_image = (LinearBreakedLayout) findViewById(R.id.lbl_add_medical_add_image);
    }

    private void setView() {
        // Each text field gets clicks turned off and preset sample text.
        et_medical_record_doctor_name.setClickable(false);
        et_medical_record_doctor_name.setText("王医生");

        et_medical_record_hospital_name.setClickable(false);
        et_medical_record_hospital_name.setText("北京望京医院");

        et_medical_record_time.setClickable(false);
        et_medical_record_time.setText("2014-08-15");

        et_medical_record_desc.setClickable(false);
        et_medical_record_desc.setText("孩子上个星期发烧39°，在你们医院打了3天点滴，烧刚退，脖子和胳膊上面有很多的小红点，因为天热以为是痱子，就给他抹了痱子粉，但是连抹了几天都没下去，而且还连成片了，小孩不懂事，就会不停的抓，现在很担心。。 请问，这种是不是起的病毒疹？该怎么办？");

        tv_add_medical_choose.setText("病历样本");
        // INVISIBLE, unlike GONE, keeps the save action's space in the layout while hiding it.
        tv_save.setVisibility(View.INVISIBLE);

        // Each image is sized 70 dp by 70 dp, converted to pixels through DeviceUtil.
        ImageView demoImage0 = new ImageView(mActivity);
        demoImage0.setLayoutParams(new LinearBreakedLayout.LayoutParams(DeviceUtil.convertDipToPx(mActivity, 70),
                DeviceUtil.convertDipToPx(mActivity, 70)));
        demoImage0.setImageResource(R.drawable.demo_0);

        ImageView demoImage1 = new ImageView(mActivity);
        demoImage1.setLayoutParams(new LinearBreakedLayout.LayoutParams(DeviceUtil.convertDipToPx(mActivity, 70),
                DeviceUtil.convertDipToPx(mActivity, 70)));
        demoImage1.setImageResource(R.drawable.demo_1);

        ImageView demoImage2 = new ImageView(mActivity);
        demoImage2.setLayoutParams(new LinearBreakedLayout.LayoutParams(DeviceUtil.convertDipToPx(mActivity, 70),
                DeviceUtil.convertDipToPx(mActivity, 70)));
        demoImage2.setImageResource(R.drawable.demo_2);

        // Each view is inserted at index 0 in reverse order: after the first call the strip starts
        // [demo_2], then [demo_1, demo_2], then [demo_0, demo_1, demo_2]. This places them in that
        // order ahead of any children the layout already holds.
        lbl_add_medical_add_image.addView(demoImage2, 0);
        lbl_add_medical_add_image.addView(demoImage1, 0);
        lbl_add_medical_add_image.addView(demoImage0, 0);

        // Hides the soft keyboard, passing the doctor-name field as the view.
        DeviceUtil.hideInputMethod(mActivity, et_medical_record_doctor_name);
    }

    /**
     * Starts this screen with an explicit intent, using the caller as the context; no result is
     * requested.
     */
    public static void launch(Activity activity) {
        Intent i = new Intent();
        i.setClass(activity, ActivityDemoRecord.class);
        activity.startActivity(i);
    }
}
