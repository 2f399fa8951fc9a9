// Stand-in for the WeChat open SDK (WXTextObject).
package com.tencent.mm.sdk.openapi;

public class WXTextObject {
	public String text;
}
