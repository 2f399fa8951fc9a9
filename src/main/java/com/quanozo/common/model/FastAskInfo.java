/*
 * Serializable question record with a numeric time and its display string, an image count with a
 * URL list that starts empty, five description fields, a department and reply details.
 */
package com.quanozo.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FastAskInfo implements Serializable {
	private static final long serialVersionUID = 2941096734710267635L;
	public long time;
	public String timeStr;
	public long id;
	public int images_count;
	public List<String> urls = new ArrayList<String>();
	public String desc0, desc1, desc2, desc3, desc4;
	public String department;
	public int replyNums;
	public String lastTime;
}
