// Stand-in of the easemob chat SDK: the body of a chat message.
package com.easemob.chat;

import android.os.Parcelable;

public abstract class MessageBody implements Parcelable {
}
