// Stand-in for the UnionPay payment screen (PayActivity): no payment channel exists here, so it answers "fail" or "cancel".
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * No path here returns a pay_result of success, which the UnionPay payment screen returns after a
 * completed payment.
 */
public class PayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText("订单号：" + getIntent().getStringExtra("tn"));
		layout.addView(text);
		layout.addView(button("确认支付", "fail"));
		layout.addView(button("取消", "cancel"));
		setContentView(layout);
	}

	private Button button(String label, final String result) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(result);
			}
		});
		return button;
	}

	@Override
	public void onBackPressed() {
		answer("cancel");
	}

	private void answer(String result) {
		setResult(RESULT_OK, new Intent().putExtra("pay_result", result));
		finish();
	}
}
