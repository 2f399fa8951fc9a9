/*
 * Gives every screen that extends it a shared frame: a top bar with left, middle and right slots,
 * above a frame layout that holds the screen's own content. onCreate installs that frame and finds
 * its views. After that, the overridden setContentView methods put the subclass layout inside the
 * frame instead of replacing the window content. The public setters then reshape the bar: the left
 * slot starts visible and finishes the activity, while the middle and right slots stay hidden
 * until a setter shows them. Resume and pause are also reported to MobclickAgent.
 */
package com.quanozo.common.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanozo.masses.R;
import com.mobclick.android.MobclickAgent;

public class ActivityBase extends Activity {
    private Activity mActivity;

    private RelativeLayout rlTop;
    private TextView tvLeft, tvRight;
    private CheckBox cbMid;
    private LinearLayout llMid, llLeft, llRight;
    private ImageView ivLeft, ivRight;
    /**
     * Container for the subclass content; every setContentView override adds to it, so it must be
     * found before any of them run.
     */
    private FrameLayout flContent;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        // super.setContentView()会调用requestFeatrue，所以需在为其设置内容之前remove掉TITLE
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Calls the superclass version directly, because this class's own setContentView overrides
        // would put the layout into flContent, which has not been found yet.
        super.setContentView(R.layout.activity_base);

        // initView and setView are private, so same-named private methods in subclasses do not
        // replace them and both always run here; subclasses must call super.onCreate before their
        // own setContentView so that flContent already exists.
        initView();
        setView();

    }

    private void initView() {
        rlTop = (RelativeLayout) findViewById(R.id.rl_top);
        tvLeft = (TextView) findViewById(R.id.tv_left);
        tvRight = (TextView) findViewById(R.id.tv_right);
        llMid = (LinearLayout) findViewById(R.id.ll_mid);
        llLeft = (LinearLayout) findViewById(R.id.ll_left);
        llRight = (LinearLayout) findViewById(R.id.ll_right);
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        ivRight = (ImageView) findViewById(R.id.iv_right);
        flContent = (FrameLayout) findViewById(R.id.fl_content);
        cbMid = (CheckBox) findViewById(R.id.cb_mid);
    }

    private void setView() {
        rlTop.setVisibility(View.VISIBLE);
        // The middle slot stays hidden until setTitle or setMidTopCheckBox shows it, and the right
        // slot until one of the right-button setters does.
        llMid.setVisibility(View.GONE);

        tvLeft.setText(mActivity.getString(R.string.back));
        llLeft.setVisibility(View.VISIBLE);
        llRight.setVisibility(View.GONE);

        // The default left action closes the screen; setLeftTopButton replaces this listener,
        // while setLeftTopBack keeps it.
        llLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 设置 左边顶部按钮。不设置默认不显示。默认返回事件 finish
     *
     * @param idString  按钮文字id
     * @param idImg     按钮图片id
     * @param mListener 监听事件实例
     */
    public void setLeftTopButton(int idString, int idImg, View.OnClickListener mListener) {
        llLeft.setVisibility(View.VISIBLE);

        tvLeft.setText(idString);
        ivLeft.setImageResource(idImg);

        llLeft.setOnClickListener(mListener);
    }

    /**
     * 设计顶部左边按钮。不设置默认不显示。默认返回事件 finish
     */
    public void setLeftTopBack(String str) {
        llLeft.setVisibility(View.VISIBLE);
        // Only the text changes, so whatever click listener the left slot already has, by default
        // finish, stays in place.
        tvLeft.setText(str);
    }

    /**
     * 设置顶部右边文字按钮，隐藏其图片。
     */
    public void setRightTopText(String str, View.OnClickListener mListener) {
        llRight.setVisibility(View.VISIBLE);
        tvRight.setText(str);
        // Hides the icon so only the text shows; a later setRightTopButton sets an image but does
        // not make ivRight visible again.
        ivRight.setVisibility(View.GONE);
        llRight.setOnClickListener(mListener);
    }

    /**
     * 设置 顶部右边按钮。不设置默认不显示。
     *
     * @param idString  按钮文字id
     * @param idImg     按钮图片id
     * @param mListener 监听事件实例
     */
    public void setRightTopButton(int idString, int idImg, View.OnClickListener mListener) {
        llRight.setVisibility(View.VISIBLE);

        tvRight.setText(idString);
        ivRight.setImageResource(idImg);

        llRight.setOnClickListener(mListener);
    }

    /**
     * @see android.app.Activity#setTitle(int)
     */
    @Override
    public void setTitle(int resID) {
        // The title is shown in the middle checkbox rather than the system title bar, which
        // onCreate removed; drawables are cleared and clicks disabled so it acts as a plain label,
        // undoing an earlier setMidTopCheckBox.
        super.setTitle(resID);
        llMid.setVisibility(View.VISIBLE);

        cbMid.setVisibility(View.VISIBLE);
        cbMid.setText(resID);
        cbMid.setCompoundDrawables(null, null, null, null);
        cbMid.setClickable(false);
    }

    /**
     * @see android.app.Activity#setTitle(CharSequence)
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        llMid.setVisibility(View.VISIBLE);

        cbMid.setVisibility(View.VISIBLE);
        cbMid.setText(title);
        cbMid.setCompoundDrawables(null, null, null, null);
        cbMid.setClickable(false);
    }

    /**
     * 顶部设置自定义样式的CheckBox，由给定的CheckBox样式资源selectorId的属性决定
     *
     * @param idString  标题文字id
     * @param selectorId 由CheckBox的状态设置决定的资源Id
     * @param listener  由调用者定义，相应选中心事件
     */
    public void setMidTopCheckBox(int idString, int selectorId, CompoundButton.OnCheckedChangeListener listener) {
        // Resolves the string resource and delegates to the CharSequence overload, so both share
        // one setup path.
        setMidTopCheckBox(mActivity.getResources().getText(idString), selectorId, listener);
    }

    /**
     * 顶部设置自定义样式的CheckBox，由给定的CheckBox样式资源selectorId的属性决定
     *
     * @param string  标题文字
     * @param selectorId 由CheckBox的状态设置决定的资源Id
     * @param listener  由调用者定义，相应选中心事件
     */
    public void setMidTopCheckBox(CharSequence string, int selectorId, CompoundButton.OnCheckedChangeListener listener) {
        llMid.setVisibility(View.VISIBLE);

        cbMid.setVisibility(View.VISIBLE);
        cbMid.setText(string);
        Drawable d = mActivity.getResources().getDrawable(selectorId);
        // setCompoundDrawables draws a drawable only within its bounds, so the bounds are set to
        // its intrinsic size here; without this the selector would be laid out at zero size.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        cbMid.setCompoundDrawables(null, null, d, null);
        // Made clickable again in case setTitle disabled it earlier; the listener then receives
        // each checked change.
        cbMid.setClickable(true);

        cbMid.setOnCheckedChangeListener(listener);
    }

    /**
     * @see android.app.Activity#setContentView(int)
     */
    @Override
    public void setContentView(int layoutResID) {
        // Inflates into flContent and attaches the result, so a second call adds its layout after
        // the content already there rather than replacing it.
        LayoutInflater.from(mActivity).inflate(layoutResID, flContent, true);
    }

    /**
     * @see android.app.Activity#setContentView(android.view.View)
     */
    @Override
    public void setContentView(View view) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A view passed without params is stretched to fill the content frame in both directions.
        flContent.addView(view, p);
    }

    /**
     * @see android.app.Activity#setContentView(android.view.View,
     * android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        flContent.addView(view, params);
    }

    /**
     * 不显示左上角按钮
     */
    public void setLeftGone() {
        // The null check keeps the call harmless if it comes before onCreate has found the view;
        // the visibility check skips a needless set.
        if (llLeft != null) {
            if (llLeft.getVisibility() != View.GONE) {
                llLeft.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume and pause are forwarded to MobclickAgent as a pair, so subclasses that override
        // either must call super to keep them matched.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

}
