/*
 * Shows the contacts held by the application as a sorted, sidebar-indexed list and returns the
 * tapped one to the caller. onCreate sets up the list and sidebar. initListView then fills
 * contactList through getContactList, hands it to a ContactAdapter and installs the click handler.
 * That handler puts the chosen User into the result under "user" and finishes. launch starts the
 * screen for a result.
 */
package com.quanozo.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quanozo.common.adapter.ContactAdapter;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.User;
import com.quanozo.common.widget.Sidebar;
import com.quanozo.masses.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 选免费咨询医生界面
 */
public class ActivityChooseDoctor extends ActivityBase {
    private List<User> contactList;
    private Activity mActivity;
    private ListView listView;
    private ContactAdapter adapter;
    private Sidebar sidebar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        setContentView(R.layout.fragment_contact_list);

        listView = (ListView) findViewById(R.id.list);
        sidebar = (Sidebar) findViewById(R.id.sidebar);
        sidebar.setListView(listView);

        // Created before initListView, which clears and refills this same list that the adapter
        // then holds.
        contactList = new ArrayList<User>();

        initListView();

    }

    public void initListView() {
        getContactList();
        adapter = new ContactAdapter(mActivity, 1, contactList, sidebar);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.getItem(position).getUsername();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The whole User goes in as a Serializable extra, so the caller reads it back with
                // getSerializableExtra("user").
                bundle.putSerializable("user", adapter.getItem(position));
                intent.putExtras(bundle);
                mActivity.setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    private void getContactList() {
        // Cleared first so a repeated call does not duplicate entries.
        contactList.clear();
        // 获取设置contactlist

        Map<String, User> users = HaoyishengApplication.getInstance().getContactList();
        Iterator<Map.Entry<String, User>> iterator = users.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, User> entry = iterator.next();
            // Every contact except the one keyed "100001" is offered.
            if (!entry.getKey().equals("100001"))
                contactList.add(entry.getValue());
        }

        // 排序
        Collections.sort(contactList, new Comparator<User>() {

            @Override
            public int compare(User lhs, User rhs) {
                // Orders by header first. Within one header it compares the nickname, or the
                // username when the nickname is empty, so a user with nick "Amy" sorts before one
                // with only the username "bob" in the same group.
                if (lhs.getHeader().compareTo(rhs.getHeader()) == 0) {
                    return (TextUtils.isEmpty(lhs.getNick()) ? lhs.getUsername() : lhs.getNick())
                            .compareTo(TextUtils.isEmpty(rhs.getNick()) ? rhs.getUsername() : rhs.getNick());
                } else {
                    return lhs.getHeader().compareTo(rhs.getHeader());
                }
            }
        });
    }

    /**
     * requestCode is passed on to startActivityForResult, so the caller's onActivityResult
     * receives it along with RESULT_OK and the "user" extra.
     */
    public static void launch(int requestCode, Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ActivityChooseDoctor.class);
        activity.startActivityForResult(intent, requestCode);
    }
}
