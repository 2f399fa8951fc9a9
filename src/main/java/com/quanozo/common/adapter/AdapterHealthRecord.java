/*
 * Lists health records with their condition, doctor, hospital, image count, patient summary and
 * visit time. Tapping a row opens ActivityRecordDetail for that record's id. It inflates the same
 * row layout as AdapterChooseRecord but binds only the text views, so the checkbox and detail
 * views stay as the layout defines them.
 */
package com.quanozo.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanozo.common.activity.ActivityRecordDetail;
import com.quanozo.common.model.Record;
import com.quanozo.common.utils.StringUtil;
import com.quanozo.masses.R;

import java.util.ArrayList;

public class AdapterHealthRecord extends ArrayAdapter<Record> {

	private Context mContext;
	private ArrayList<Record> mDatas;

	public AdapterHealthRecord(Context context, ArrayList<Record> datas) {
		super(context, 0, datas);
		mContext = context;
		mDatas = datas;

	}

	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final Record record = mDatas.get(position);
		ViewHolder holder;
		// A recycled view is reused only when its tag is this adapter's ViewHolder. Otherwise a
		// fresh row is inflated and tagged.
		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_health_record, parent, false);
			holder = new ViewHolder();
			holder.tvRecordContent = (TextView) convertView
					.findViewById(R.id.tv_record_content);
			holder.tvRecordDoctor = (TextView) convertView
					.findViewById(R.id.tv_record_doctor);
			holder.tvRecordHospital = (TextView) convertView
					.findViewById(R.id.tv_record_hospital);
			holder.tvRecordImage = (TextView) convertView
					.findViewById(R.id.tv_record_image);
			holder.tvRecordPatient = (TextView) convertView
					.findViewById(R.id.tv_record_patient);
			holder.tvRecordTime = (TextView) convertView
					.findViewById(R.id.tv_record_time);
			convertView.setTag(holder);
		}

		// Text fields pass through StringUtil.toString, while imagesCount and age are concatenated
		// directly, so 3 images shows as "图片：3张".
		holder.tvRecordContent.setText("基本病情: "
				+ StringUtil.toString(record.description));
		holder.tvRecordDoctor.setText("医生: "
				+ StringUtil.toString(record.doctorName));
		holder.tvRecordHospital.setText(StringUtil
				.toString(record.hospital));
		holder.tvRecordImage.setText("图片：" + record.imagesCount + "张");
		holder.tvRecordPatient.setText("患者：" + record.name + " "
				+ StringUtil.transferSex(record.sex) + " " + record.age + "岁 "
				+ StringUtil.toString(record.allergies));
		holder.tvRecordTime.setText("就诊时间："
				+ StringUtil.toString(record.date));

		// The listener is set again on every bind, so a recycled row opens the record it currently
		// shows, not the one it was first inflated for.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityRecordDetail.launch(mContext, record.id);
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		TextView tvRecordDoctor;
		TextView tvRecordHospital;
		TextView tvRecordContent;
		TextView tvRecordPatient;
		TextView tvRecordTime;
		TextView tvRecordImage;
	}
}
