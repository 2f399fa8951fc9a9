// Stand-in for the WeChat open SDK (WXAPIFactory): WeChat is never installed here, so nothing is registered or sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return false;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				Log.w("WXAPI", "微信未安装，未能发送：" + ((WXTextObject) req.message.mediaObject).text);
				return false;
			}
		};
	}
}
