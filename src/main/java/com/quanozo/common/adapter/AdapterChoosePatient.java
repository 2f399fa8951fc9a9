/*
 * Lists Person entries by name and marks the selected one when useForChoose is true. In that mode,
 * a tap records the person's id in HaoyishengApplication, returns the Person to the calling
 * activity as the "person" extra with RESULT_OK, and finishes that activity. Otherwise, a tap
 * opens ActivityPersonDetail for that person's id.
 */
package com.quanozo.common.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanozo.common.activity.ActivityPersonDetail;
import com.quanozo.common.application.HaoyishengApplication;
import com.quanozo.common.model.Person;
import com.quanozo.masses.R;

import java.util.ArrayList;

public class AdapterChoosePatient extends ArrayAdapter<Person> {

	private Activity mActivity;
	private ArrayList<Person> mDatas;
	/**
	 * Id of the selected Person. A value of 0 or below means no row is marked.
	 */
	private int currentCheckedId = 0;
	private boolean useForChoose=true;
	
	public AdapterChoosePatient(Activity activity, ArrayList<Person> datas, int checkedId,
			boolean useForChoose) {
		super(activity, 0, datas);
		mActivity = activity;
		mDatas=datas;
		currentCheckedId = checkedId;
		this.useForChoose = useForChoose;
	}
	
	public int getCount() {
		// Counts the list held here, so a null list gives an empty view and getView is never asked
		// for a row.
		return mDatas==null?0:mDatas.size();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
	    final Person person = mDatas.get(position);
	    ViewHolder holder;
	    if (convertView != null && convertView.getTag() instanceof ViewHolder) {
	      holder = (ViewHolder)convertView.getTag();
	    } else {
	      convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_person, parent, false);
	      holder = new ViewHolder();
	      holder.checker = (TextView)convertView.findViewById(R.id.tv_person_ckecker);
	      holder.name = (TextView)convertView.findViewById(R.id.tv_person_name);
	      convertView.setTag(holder);
	    }
	    holder.name.setText(person.name);

	    // The mark shows only when choosing is enabled, the selected id is above 0 and it equals
	    // this row's id. With checkedId 0, every row stays INVISIBLE, which still reserves the
	    // mark's space.
	    if ((currentCheckedId > 0) && useForChoose) {
	    	if (currentCheckedId == person.id) {
	    		holder.checker.setVisibility(View.VISIBLE);
		    } else {
		    	holder.checker.setVisibility(View.INVISIBLE);
		    }
	    } else {
	    	holder.checker.setVisibility(View.INVISIBLE);
	    }

	    convertView.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
	    	if (useForChoose) {
	    		currentCheckedId = person.id;
				HaoyishengApplication.getInstance().setCurrentPersonId(
						currentCheckedId);
				notifyDataSetChanged();
				Intent i = new Intent();
				i.putExtra("person", person);
				mActivity.setResult(Activity.RESULT_OK, i);
				mActivity.finish();
	    	} else {
				ActivityPersonDetail.launch(mActivity, person.id);
	    	}
	      }
	    });
	    return convertView;
	}
	
	/**
	 * Returns the first Person whose id equals the selected id, or null when none matches. It does
	 * not check useForChoose.
	 */
	public Person getCheckedPerson() {
		for (Person person : mDatas) {
			if (currentCheckedId == person.id) {
				return person;
			}
		}
		return null;
		
	}
	
	private static class ViewHolder {
	    TextView checker;
	    TextView name;
	}
}
