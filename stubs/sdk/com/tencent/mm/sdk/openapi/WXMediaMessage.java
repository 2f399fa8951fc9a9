// Stand-in for the WeChat open SDK (WXMediaMessage).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public Object mediaObject;
	public String description;
}
