/*
 * Shows health records as rows with a checkbox and lets the user pick exactly one by tapping
 * anywhere on a row. The choice is held as a list position in checkedPosition, which starts at 0,
 * so the first record is picked by default. Each tap stores that row's position and redraws the
 * list, so only that row's box is checked. getSelectd hands the picked Record to the caller.
 */
package com.quanozo.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quanozo.common.model.Record;
import com.quanozo.common.utils.StringUtil;
import com.quanozo.masses.R;

import java.util.ArrayList;

public class AdapterChooseRecord extends ArrayAdapter<Record>{

	private Context mContext;
	private ArrayList<Record> mData;
	/**
	 * Holds the chosen row's position, not the record's id, and is not adjusted when the list
	 * contents change.
	 */
	private int checkedPosition;

	public AdapterChooseRecord(Context context, ArrayList<Record> records) {
		super(context, 0, records);
		mContext = context;
		mData = records;
		checkedPosition = 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final Record record = mData.get(position);
		ViewHolder holder;
		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_health_record, parent, false);
			holder = new ViewHolder();
			holder.cbRecord = (CheckBox) convertView.findViewById(R.id.cb_record);
			holder.tvRecordDetail = (TextView) convertView.findViewById(R.id.tv_record_detail);
			
			holder.tvRecordContent = (TextView) convertView.findViewById(R.id.tv_record_content);
			holder.tvRecordDoctor = (TextView) convertView.findViewById(R.id.tv_record_doctor);
			holder.tvRecordHospital = (TextView) convertView.findViewById(R.id.tv_record_hospital);
			holder.tvRecordImage = (TextView) convertView.findViewById(R.id.tv_record_image);
			holder.tvRecordPatient = (TextView) convertView.findViewById(R.id.tv_record_patient);
			holder.tvRecordTime = (TextView) convertView.findViewById(R.id.tv_record_time);
			
			convertView.setTag(holder);
		}
		
		// The row layout is shared with AdapterHealthRecord, so this adapter explicitly shows the
		// checkbox and hides the detail view on each bind.
		holder.cbRecord.setVisibility(View.VISIBLE);
		holder.tvRecordDetail.setVisibility(View.GONE);
		holder.tvRecordContent.setText("基本病情: " + StringUtil.toString(record.description));
		holder.tvRecordDoctor.setText("医生: " + StringUtil.toString(record.doctorName));
		holder.tvRecordHospital.setText(StringUtil.toString(record.hospital));
		holder.tvRecordImage.setText("图片：" + record.imagesCount + "张");
		holder.tvRecordPatient.setText("患者：" + record.name + " " + StringUtil.transferSex(record.sex)
				+ " " + record.age + "岁 " + StringUtil.toString(record.allergies));
		holder.tvRecordTime.setText("就诊时间：" + StringUtil.toString(record.date));
		
		if (position == checkedPosition) {
			holder.cbRecord.setChecked(true);
		} else {
			holder.cbRecord.setChecked(false);
		}
		
		// The box is made non-clickable, so taps reach the row's listener and the checked state
		// comes only from checkedPosition.
		holder.cbRecord.setClickable(false);

		// The position is captured per bind, so a recycled row selects the record it currently
		// shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkedPosition = position;
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	public int getCount() {
		return mData == null ? 0 : mData.size();
	}
	
	/**
	 * Returns the record at checkedPosition, or null when the lookup throws. Examples are an empty
	 * list, where position 0 is out of range, or a null list.
	 */
	public Record getSelectd(){
		Record r = null;
		try{
			r = mData.get(checkedPosition);
			}catch(Exception e){ }
		return r;
	}

	private static class ViewHolder {
		CheckBox cbRecord;
		TextView tvRecordDetail;
		
		TextView tvRecordDoctor;
		TextView tvRecordHospital;
		TextView tvRecordContent;
		TextView tvRecordPatient;
		TextView tvRecordTime;
		TextView tvRecordImage;
	}
}
