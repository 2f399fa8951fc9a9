/*
 * Main tabbed screen: a RadioGroup swaps five fragments, created once, into one container and
 * records which one is showing in currentTabIndex. onCreate registers receivers for new chat
 * messages, message acks, friend changes and balance updates, and requests the doctor list. HTTP
 * answers arrive on mHttpHandler and are routed by request id. Each answer updates
 * application-wide state (the contact list or the static balance) and then refreshes the fragment
 * concerned, in most cases only when its tab is the one shown. Results from the account screen log
 * the user out, and other results that carry data are handled as payment outcomes. The receivers
 * are unregistered in onDestroy.
 */
package com.quanozo.common.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.ConnectionListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.fragment.ChatHistoryFragment;
import com.quanozo.common.fragment.ContactlistFragment;
import com.quanozo.common.fragment.FragmentHealthRecord;
import com.quanozo.common.fragment.FragmentMain;
import com.quanozo.common.fragment.FragmentRecharge;
import com.quanozo.common.model.User;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.utils.HttpManager;
import com.quanozo.common.utils.HttpService;
import com.quanozo.masses.R;
import com.mobclick.android.MobclickAgent;
import com.networkbench.agent.impl.NBSAppAgent;
import com.umeng.update.UmengUpdateAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends ActivityFragmentBase {
    /**
     * Request ids for the HTTP service, matched in response(). RESPONSE_LOGOUT is an activity
     * request code used only with startActivityForResult, so sharing the value 1 with
     * NOTIFYID_CHARGE causes no clash.
     */
    private static final int NOTIFYID_CHARGE = 1;
    private static final int RESPONSE_LOGOUT = 1;
    private static final int NOTIFY_GET_USERS = 2;
    private static final int NOTIFY_ADD_FRIENDS = 3;
    private FragmentManager mFragmentManager;
    private ChatHistoryFragment chatHistoryFragment;
    private ContactlistFragment contactListFragment;
    private FragmentHealthRecord healthRecordFragment;
    private FragmentRecharge rechrageFragment;
    private FragmentMain mainFragement;
    private Fragment[] fragments;
    private int index;
    /**
     * Tab index 0 to 4, in the order set by the RadioGroup listener: chat history, contacts,
     * health record, recharge, main. response() and the receivers read it to decide which fragment
     * to refresh.
     */
    private int currentTabIndex;

    private NewMessageBroadcastReceiver msgReceiver;
    private NewFriendBroadcastReceiver friendReceiver;
    private MyConnectionListener connectionListener;
    private UpdateMoneyBroadcastReceiver updateReceiver;

    private RadioGroup mRadioGroup;
    /**
     * Starts at 0, so the first back press is always more than 3 seconds after it and only shows
     * the toast.
     */
    private long lastBackTime = 0;

    private TextView unreadLabel;
    private TextView unreadAddressLable;

    private Context mActivity;

    /**
     * The no-looper Handler binds to the main thread that builds the activity. Messages that
     * arrive before onCreate sets mActivity are dropped. Only responses are handled; error
     * messages fall through to default.
     */
    private Handler mHttpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mActivity != null) {
                switch (msg.what) {
                    case Constant.MSGCODE_HTTP_RESPONSE: {
                        response(msg);
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    };

    private void response(Message message) {
        HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) message.obj;
        int id = queuedRequest.requestId;
        String result = (String) queuedRequest.result;
        switch (id) {
            // Reached both after a successful payment and on a balance-update broadcast.
            case NOTIFYID_CHARGE: {
                try {
                    JSONObject object = new JSONObject(result);
                    int status_code = object.optInt("status_code");
                    String status_message = object.optString("status_message");
                    // A non-zero status leaves the balance unchanged.
                    if (status_code != 0) {

                    } else {
                        // getInt throws when "balance" is missing. The catch below then leaves
                        // accountMoney unchanged. The recharge fragment is refreshed whenever the
                        // tab index is anything other than 2.
                        HaoyishengApplication.accountMoney = object.getInt("balance");
                        if (currentTabIndex != 2 && rechrageFragment != null)
                            rechrageFragment.refresh();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            case NOTIFY_GET_USERS: {
                JSONObject object;
                try {
                    object = new JSONObject(result);
                    int status_code = object.optInt("status_code");
                    String status_message = object.optString("status_message");
                    if (status_code != 0) {

                    } else {
                        // The whole response object goes to the application, which builds the
                        // shared contact list. Only the chat or contact fragment currently on
                        // screen is refreshed.
                        HaoyishengApplication.getInstance().initContactList(object);
                        if (chatHistoryFragment != null && currentTabIndex == 0) {
                            chatHistoryFragment.refresh();
                        }
                        if (contactListFragment != null && currentTabIndex == 1) {
                            contactListFragment.refresh();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            // Sent by the friend broadcast receiver. It parses the same way as NOTIFY_GET_USERS,
            // but only the contacts tab is refreshed.
            case NOTIFY_ADD_FRIENDS: {
                try {
                    JSONObject object = new JSONObject(result);
                    int status_code = object.optInt("status_code");
                    String status_message = object.optString("status_message");
                    if (status_code != 0) {

                    } else {
                        HaoyishengApplication.getInstance().initContactList(object);
                        if (contactListFragment != null && currentTabIndex == 1) {
                            contactListFragment.refresh();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            default:
                break;
        }
    }

    private HttpService mhttpService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Error reporting, the update check and the performance agent are all started before any
        // view is set. Turning off the wifi-only setting lets the update check run over mobile
        // data too.
        MobclickAgent.onError(mActivity);
        mhttpService = HttpService.getInstance(this);
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);
        NBSAppAgent.setLicenseKey("YOUR_NBS_LICENSE_KEY")
                .withLocationServiceEnabled(true).start(this);
        setContentView(R.layout.activity_main);
        mFragmentManager = getSupportFragmentManager();
        initView();
        // Each fragment is created once here. Every later tab switch replaces the container's
        // content with one of these same instances.
        chatHistoryFragment = new ChatHistoryFragment();
        contactListFragment = new ContactlistFragment();
        healthRecordFragment = new FragmentHealthRecord();
        rechrageFragment = new FragmentRecharge();
        mainFragement = new FragmentMain();
        setLeftTopButton(R.string.add_doctor, R.drawable.selector_add,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ActivityMain.this, AddContactActivity.class);
                        startActivity(intent);
                    }
                });
        // Started for a result, because a RESULT_OK from the account screen is treated as logout
        // in onActivityResult.
        setRightTopButton(R.string.account, R.drawable.selector_setting,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ActivityMain.this, ActivityAccount.class);
                        startActivityForResult(intent, RESPONSE_LOGOUT);
                    }
                });
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each case sets currentTabIndex before committing, so any response or broadcast
                // handled later sees the fragment that is now shown.
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                switch (checkedId) {
                    case R.id.myNews:
                        currentTabIndex = 0;
                        ft.replace(R.id.fragment_container, chatHistoryFragment);
                        ft.commit();
                        ActivityMain.this.setTitle("");
                        break;
                    case R.id.myConnact:
                        currentTabIndex = 1;
                        ft.replace(R.id.fragment_container, contactListFragment);
                        ft.commit();
                        ActivityMain.this.setTitle("");
                        break;
                    case R.id.myList:
                        currentTabIndex = 2;
                        ft.replace(R.id.fragment_container, healthRecordFragment);
                        ft.commit();
                        ActivityMain.this.setTitle("");
                        break;
                    case R.id.myShop:
                        currentTabIndex = 3;
                        ft.replace(R.id.fragment_container, rechrageFragment);
                        ft.commit();
                        ActivityMain.this.setTitle("");
                        break;
                    case R.id.myMain:
                        currentTabIndex = 4;
                        ft.replace(R.id.fragment_container, mainFragement);
                        ft.commit();
                        ActivityMain.this.setTitle("");
                        break;
                    default:
                        break;
                }
            }
        });
        // Must come after the listener is set: check() fires onCheckedChanged, which shows the
        // main fragment and sets currentTabIndex to 4. Without that order the container would
        // start empty.
        mRadioGroup.check(R.id.myMain);
        msgReceiver = new NewMessageBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
                .getNewMessageBroadcastAction());
        // Priority 3 puts this receiver ahead of lower-priority receivers of the ordered
        // new-message broadcast, which it then aborts.
        intentFilter.setPriority(3);
        registerReceiver(msgReceiver, intentFilter);
        IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager.getInstance()
                .getAckMessageBroadcastAction());
        ackMessageIntentFilter.setPriority(3);
        registerReceiver(ackMessageReceiver, ackMessageIntentFilter);
        friendReceiver = new NewFriendBroadcastReceiver();
        IntentFilter friendIntentFilter = new IntentFilter(Constant.FRIEND_ACTION);
        registerReceiver(friendReceiver, friendIntentFilter);
        updateReceiver = new UpdateMoneyBroadcastReceiver();
        IntentFilter updateMoneyIntentFilter = new IntentFilter(Constant.UPDATE_MONEY_ACTION);
        registerReceiver(updateReceiver, updateMoneyIntentFilter);
        EMChatManager.getInstance().addConnectionListener(connectionListener = new MyConnectionListener());
        // The first contact fetch; its answer is handled as NOTIFY_GET_USERS.
        mhttpService.getDoctors(mHttpHandler, NOTIFY_GET_USERS);
    }

    private void initView() {
        unreadLabel = (TextView) findViewById(R.id.tv_dot_message);
        unreadAddressLable = (TextView) findViewById(R.id.tv_dot_contact);
        mRadioGroup = (RadioGroup) findViewById(R.id.rg_tab);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Each call has its own try, so one failure does not skip the others.
        try {
            unregisterReceiver(msgReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(ackMessageReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(friendReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(updateReceiver);
        } catch (Exception e) {
        }
        EMChatManager.getInstance().removeConnectionListener(connectionListener);
    }

    public void updateUnreadLabel() {
        // Total unread count from the chat manager. When the count is 0 or less, the badge is
        // hidden instead of showing "0".
        int count = getUnreadMsgCountTotal();
        if (count > 0) {
            unreadLabel.setText(String.valueOf(count));
            unreadLabel.setVisibility(View.VISIBLE);
        } else {
            unreadLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Returns 0 when the application has no contact list yet. Otherwise it returns the unread
     * count stored on the contact keyed "haoyisheng_user".
     */
    public int getUnreadAddressCountTotal() {
        int unreadAddressCountTotal = 0;
        User mUser = null;
        if (HaoyishengApplication.getInstance().getContactList() == null) {
            return unreadAddressCountTotal;
        }
        mUser = HaoyishengApplication.getInstance().getContactList()
                .get("haoyisheng_user");
        unreadAddressCountTotal = mUser.getUnreadMsgCount();
        return unreadAddressCountTotal;
    }

    public int getUnreadMsgCountTotal() {
        int unreadMsgCountTotal = 0;
        unreadMsgCountTotal = EMChatManager.getInstance().getUnreadMsgsCount();
        return unreadMsgCountTotal;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the unread badge each time the screen comes back to the foreground.
        updateUnreadLabel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK refreshes the health record fragment if it is visible, whatever the
        // request code.
        if (resultCode == RESULT_OK) {
            if (healthRecordFragment != null && healthRecordFragment.isVisible())
                healthRecordFragment.refresh();
        }
        // Logout: open the login screen and finish this one. Any other result that carries data is
        // treated as a payment outcome.
        if (requestCode == RESPONSE_LOGOUT && resultCode == RESULT_OK) {
            Intent intent = new Intent(ActivityMain.this, LoginActivity.class);
            startActivity(intent);
            ActivityMain.this.finish();
        } else if (data != null) {
            String msg = "";
            // A missing or unknown pay_result matches no branch, so the dialog is shown with an
            // empty message and no charge is requested.
            String payResult = data.hasExtra("pay_result") ? data.getStringExtra("pay_result") : "";
            if (payResult.equalsIgnoreCase("success")) {
                msg = "支付成功！";
                // Confirms the payment using the application's static tn. The answer comes back as
                // NOTIFYID_CHARGE and updates the balance.
                mhttpService.charge(mHttpHandler, NOTIFYID_CHARGE,
                        HaoyishengApplication.tn);
            } else if (payResult.equalsIgnoreCase("fail")) {
                msg = "支付失败！";
            } else if (payResult.equalsIgnoreCase("cancel")) {
                msg = "用户取消了支付";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
            builder.setTitle("支付结果通知");
            builder.setMessage(msg);
            builder.setInverseBackgroundForced(true);
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long tmpTime = System.currentTimeMillis();
            // Two back presses within 3 seconds exit. For example, a press at 10000 ms shows the
            // toast; a second press at 12500 ms is 2500 ms later, so the activity finishes. A
            // press at 14000 ms instead would show the toast again and reset the timer.
            if (tmpTime - lastBackTime > 3 * 1000) {
                Toast.makeText(mActivity, "再按一次退出", Toast.LENGTH_SHORT).show();
                lastBackTime = tmpTime;
            } else {
                finish();
            }
            // Consuming the key stops the default back handling from closing the activity on the
            // first press.
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * 连接监听listener
     */
    private class MyConnectionListener implements ConnectionListener {

        /**
         * Every callback is empty. The listener is only added in onCreate and removed in
         * onDestroy.
         */
        @Override
        public void onConnected() {
            // 连接上
        }

        @Override
        public void onDisConnected(String errorString) {
        }

        @Override
        public void onReConnected() {
        }

        @Override
        public void onReConnecting() {
        }

        @Override
        public void onConnecting(String progress) {
        }
    }

    /**
     * 获取新好友信息的广播接收者
     */
    private class NewFriendBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fetches the doctor list again under NOTIFY_ADD_FRIENDS, so the answer refreshes only
            // the contacts tab.
            mhttpService.getDoctors(mHttpHandler, NOTIFY_ADD_FRIENDS);
        }
    }

    /**
     * 新消息广播接收者
     */
    private class NewMessageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 消息id
            String msgId = intent.getStringExtra("msgid");
            // 根据id获取消息
            EMMessage message = EMChatManager.getInstance().getMessage(msgId);
            // The badge is updated on every new message; the chat history list is refreshed only
            // when its tab, index 0, is showing.
            updateUnreadLabel();
            if (currentTabIndex == 0) {
                // 当前页面如果为聊天历史页面，刷新此页面
                if (chatHistoryFragment != null) {
                    chatHistoryFragment.refresh();
                }
            }
            // 记得把广播给终结掉
            abortBroadcast();
        }
    }

    /**
     * 消息回执BroadcastReceiver
     */
    private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String msgid = intent.getStringExtra("msgid");
            String from = intent.getStringExtra("from");

            // The conversation is looked up by the sender id from the broadcast. A missing
            // conversation or message id is skipped, and otherwise only the in-memory message's
            // ack flag is set.
            EMConversation conversation = EMChatManager.getInstance().getConversation(from);
            if (conversation != null) {
                // 把message设为已回执
                EMMessage msg = conversation.getMessage(msgid);

                if (msg != null) {
                    msg.isAcked = true;
                }
            }

        }
    };

    private class UpdateMoneyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fetches the balance under NOTIFYID_CHARGE, so the answer goes through the same
            // branch as the charge made after a payment.
            mhttpService.getAccountMoney(mHttpHandler, NOTIFYID_CHARGE,
                    HaoyishengApplication.getInstance().getUid());
        }
    }
}
