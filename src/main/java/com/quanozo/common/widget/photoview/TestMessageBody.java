/*
 * A MessageBody with no content: it parcels nothing and reports no special contents.
 */
package com.quanozo.common.widget.photoview;

import android.os.Parcel;

import com.easemob.chat.MessageBody;

public class TestMessageBody extends MessageBody{

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}
}
