/*
 * Shows the outcome of a refund from the "refund_result_code" extra. One second after creation, a
 * handler message finishes the loading bar: green with a success text for "00", red with a fixed
 * message for "Y3" or "Y6", and red showing the received text for anything else, including a null
 * extra.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.view.LoadingBar;
import com.valnevik.yifa.view.TitleView;

/**
 * 退款结果界面
 */
public class RefundResultActivity extends BaseActivity {
	TextView tv_refund_result;
	LoadingBar lb_refund_result;
	TitleView refund_result_title;
	/**
	 * ARGB progress colours: the red one is used for every failure case and the green one only for
	 * "00".
	 */
	private int mLoadingBarColorRed = 0xFFF13626;
	private int mLoadingBarColorGreen = 0xFF21D061;
	private String result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refund_result);
		result = getIntent().getStringExtra("refund_result_code");
		initView();
		// The no-argument Handler binds to the main thread's looper here, so handleMessage can
		// update views. Each of the codes 114 to 117 selects one outcome.
		Handler mHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 114:
						lb_refund_result.loadingComplete(true);
						lb_refund_result.setProgressColor(mLoadingBarColorGreen);
						tv_refund_result.setText(R.string.refund_success);
						break;
					case 115:
						lb_refund_result.loadingComplete(false);
						lb_refund_result.setProgressColor(mLoadingBarColorRed);
						tv_refund_result.setText(R.string.refund_failed_y3);
						break;
					case 116:
						lb_refund_result.loadingComplete(false);
						lb_refund_result.setProgressColor(mLoadingBarColorRed);
						tv_refund_result.setText(R.string.refund_failed_y6);
						break;
					case 117:
						lb_refund_result.loadingComplete(false);
						lb_refund_result.setProgressColor(mLoadingBarColorRed);
						tv_refund_result.setText(result);
						break;
				}
			}
		};
		// Exactly one delayed message is sent, chosen by the result text, so the loading bar
		// animates for about 1000 ms before the outcome is shown.
		if ("00".equals(result)) {
			mHandle.sendEmptyMessageDelayed(114, 1000);
		} else if ("Y3".equals(result)) {
			mHandle.sendEmptyMessageDelayed(115, 1000);
		} else if ("Y6".equals(result)) {
			mHandle.sendEmptyMessageDelayed(116, 1000);
		} else {
			mHandle.sendEmptyMessageDelayed(117, 1000);
		}
	}

	private void initView() {
		tv_refund_result = (TextView) findViewById(R.id.tv_refund_result);
		lb_refund_result = (LoadingBar) findViewById(R.id.lb_refund_result);
		refund_result_title = findViewById(R.id.refund_result_title);

		refund_result_title.setLeftIconClickListener(v -> finish());
	}
}
