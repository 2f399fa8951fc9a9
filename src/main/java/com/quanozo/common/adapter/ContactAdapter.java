/*
 * Renders User rows and maps list positions to and from the Sidebar's letter sections. getView
 * shows a row's letter only on the first user of each letter, which groups correctly only when the
 * list is sorted by header, as ContactlistFragment sorts it. getPositionForSection scans for the
 * first user with a section's letter, and getSectionForPosition looks a user's letter up in
 * Sidebar.LETTERS.
 */
package com.quanozo.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.quanozo.common.model.User;
import com.quanozo.common.utils.ImageCache;
import com.quanozo.common.widget.Sidebar;
import com.quanozo.masses.R;

import java.util.Arrays;
import java.util.List;

/**
 * Contact rows (avatar, nick, section letter above the first of each header), indexed by the
 * Sidebar's letters. The int argument is not a layout (callers pass 0) and is not used.
 */
public class ContactAdapter extends ArrayAdapter<User> implements SectionIndexer {

	/**
	 * One loader for all rows, backed by the process-wide ImageCache.
	 */
	private ImageLoader imageLoader;

	public ContactAdapter(Context context, int resource, List<User> objects, Sidebar sidebar) {
		super(context, 0, objects);
		imageLoader = new ImageLoader(Volley.newRequestQueue(context), ImageCache.getInstance());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are recycled, so every view below is reset for each position; a reused row
			// never keeps another user's header visibility or avatar.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_contact, parent, false);
		}
		User user = getItem(position);
		TextView header = (TextView) convertView.findViewById(R.id.header);
		header.setText(user.getHeader());
		// The letter shows at position 0 and wherever it differs from the row above; for example,
		// headers A, A, B show at positions 0 and 2 only.
		header.setVisibility(position == 0 || !user.getHeader().equals(getItem(position - 1).getHeader())
				? View.VISIBLE : View.GONE);
		((TextView) convertView.findViewById(R.id.name)).setText(
				TextUtils.isEmpty(user.getNick()) ? user.getUsername() : user.getNick());
		NetworkImageView avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
		// Placeholder shown while the avatar loads.
		avatar.setDefaultImageResId(R.drawable.default_avatar);
		avatar.setImageUrl(user.getAvatar_url(), imageLoader);
		return convertView;
	}

	@Override
	public Object[] getSections() {
		return Sidebar.LETTERS;
	}

	@Override
	public int getPositionForSection(int section) {
		// A linear scan that returns the first row whose header equals the section's letter; on
		// sorted data that is where the letter's group starts, and -1 means no contact has that
		// letter.
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getHeader().equals(Sidebar.LETTERS[section])) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// indexOf gives -1 when the header is not among Sidebar.LETTERS.
		return Arrays.asList(Sidebar.LETTERS).indexOf(getItem(position).getHeader());
	}
}
