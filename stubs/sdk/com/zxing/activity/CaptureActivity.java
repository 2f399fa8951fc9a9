// Stand-in for the zxing QR scanner screen (CaptureActivity): no camera scan; the code is typed and returned as extra "result".
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText editText = new EditText(this);
		editText.setHint("请输入二维码内容");
		layout.addView(editText);
		Button ok = new Button(this);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("result", editText.getText().toString()));
				finish();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}
}
