/*
 * Shows the application's contacts in a list. getContactList copies the contact map into a list
 * sorted by header letter, then by display name, and ContactAdapter relies on that order for its
 * section headers. refresh repeats the copy only once the adapter exists. A tap chooses its target
 * by uid.
 */
package com.quanozo.common.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quanozo.common.activity.ActivityDoctorDetail;
import com.quanozo.common.activity.ChatActivity;
import com.quanozo.common.adapter.ContactAdapter;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.User;
import com.quanozo.common.utils.Constant;
import com.quanozo.common.widget.Sidebar;
import com.quanozo.masses.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Contacts tab: the doctors of the application's contact map and the helper contact, sorted by
 * header, with the letter Sidebar. A doctor opens the doctor detail, the helper opens the chat.
 */
public class ContactlistFragment extends FragmentBase {

	/**
	 * Handed to the adapter, which reads it directly; getContactList refills it in place so the
	 * adapter sees the change.
	 */
	private List<User> contactList = new ArrayList<User>();
	private ContactAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_contact_list, container, false);
		ListView listView = (ListView) v.findViewById(R.id.list);
		Sidebar sidebar = (Sidebar) v.findViewById(R.id.sidebar);
		sidebar.setListView(listView);
		// Filled before the adapter is created, so the first layout already shows the sorted
		// contacts.
		getContactList();
		// An adapter kept from an earlier view is reused; it still reads contactList, which was
		// refilled just above.
		if (adapter == null) {
			adapter = new ContactAdapter(getActivity(), 0, contactList, sidebar);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				User user = adapter.getItem(position);
				// The helper is recognised by the uid that initContactList gave it.
				if (Constant.NEW_FRIENDS_ID.equals(user.getUid())) {
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					intent.putExtra("id", user.getUid());
					intent.putExtra("userId", user.getUsername());
					intent.putExtra("nickName", user.getNick());
					intent.putExtra("avaterUrl", user.getAvatar_url());
					intent.putExtra("isOnline", user.isOnLine());
					startActivity(intent);
				} else {
					// Any other uid must parse as an int, or parseInt throws
					// NumberFormatException; initContactList takes uids from the server's "id"
					// field, with "" when the field is absent.
					ActivityDoctorDetail.launch(getActivity(), Integer.parseInt(user.getUid()),
							user.getNick(), user.getUsername(), user.getAvatar_url(), user.isOnLine());
				}
			}
		});
		return v;
	}

	public void refresh() {
		// Before onCreateView there is no adapter and nothing is rebuilt; onCreateView fills the
		// list itself.
		if (adapter != null) {
			getContactList();
			adapter.notifyDataSetChanged();
		}
	}

	private void getContactList() {
		contactList.clear();
		contactList.addAll(HaoyishengApplication.getInstance().getContactList().values());
		Collections.sort(contactList, new Comparator<User>() {
			@Override
			public int compare(User lhs, User rhs) {
				// Headers are single letters or "#", and String.compareTo puts "#" before "A"
				// because '#' has the lower char code.
				int c = lhs.getHeader().compareTo(rhs.getHeader());
				// Ties within one letter are ordered by display name; for example, "Bo" and "Ba"
				// sort as Ba, then Bo.
				return c != 0 ? c : name(lhs).compareTo(name(rhs));
			}
		});
	}

	private static String name(User user) {
		// Uses the nick unless it is null or empty, otherwise the user name, the same rule the
		// rows show.
		return TextUtils.isEmpty(user.getNick()) ? user.getUsername() : user.getNick();
	}
}
