/*
 * Runs a refund from order entry to result screen: a confirm tap stores the order number and
 * amount, refund() rejects orders whose leading timestamp is over 24 hours old, checkMerchantInfor
 * fetches this device's merchant config, and parseData loads the key, IDs and refund password from
 * it. inputRefundPwdDialog then checks the entered password before cloudPayRefundRequest posts a
 * signed refund and startResultActivity opens RefundResultActivity. The order number and amount
 * captured at the tap, and the merchant fields filled by parseData, are shared instance state read
 * later inside asynchronous callbacks. A scan button fills the order number field from
 * ScanQrcodeActivity's result.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.CloudPayResponseEntity;
import com.valnevik.yifa.net.custom.entity.MerchantSettingEntity;
import com.valnevik.yifa.ui.BaseApplication;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.CloudPayUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.DesUtil;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NetworkUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.TitleView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退款二级界面
 */
public class RefundActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_merchant_num;   //商户订单号输入框
	private EditText et_refund_amount;  //退款金额输入框
	/**
	 * Set on each confirm tap and read later by the password dialog's OK handler, so the refund
	 * always uses the values present at the last tap.
	 */
	private String refund_num;          //商户订单号
	private String refund_amount;       //退款金额
	private ImageView iv_refund_scan;   //扫码按钮
	private Button bt_confirm_refund;   //退款按扭
	private TitleView refund_title;
	//商户号信息
	private String mMerchantKey;
	private String mMerchantId;
	private String mTerminalId;
	/**
	 * Compared with the password typed into the dialog; parseData replaces it when the config
	 * holds a refundPwd entry.
	 */
	private String refundPwd = "";

	/**
	 * Chosen once in onCreate and passed to checkMerchantInfor as the base for the /Fetch request.
	 */
	private String mainUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refund);
		initView();
		//选择服务器
		if (DataSaver.getCurrentAccount()) {
			mainUrl = Constants.CUrl.EXPERIENCE_URL;
		} else {
			mainUrl = Constants.CUrl.BASE_URL;
		}
	}

	private void initView() {
		et_merchant_num = (EditText) findViewById(R.id.et_merchant_num);
		et_refund_amount = (EditText) findViewById(R.id.et_refund_amount);
		iv_refund_scan = (ImageView) findViewById(R.id.iv_refund_scan);
		bt_confirm_refund = (Button) findViewById(R.id.bt_confirm_refund);
		refund_title = findViewById(R.id.refund_title);

		refund_title.setLeftIconClickListener(v -> finish());
		iv_refund_scan.setOnClickListener(this);
		bt_confirm_refund.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.bt_confirm_refund:
				//退款订单号
				refund_num = et_merchant_num.getText().toString();
				// Empty input shows a toast and returns before any time check or network call.
				if (refund_num == null || "".equals(refund_num)) {
					ToastUtil.showToastShort(getString(R.string.empty_refund_num));
					return;
				}
				//退款金额
				refund_amount = et_refund_amount.getText().toString();
				if (refund_amount == null || "".equals(refund_amount)) {
					ToastUtil.showToastShort(getString(R.string.empty_refund_amount));
					return;
				}
				refund();
				break;
			case R.id.iv_refund_scan:
				Intent intent = new Intent(RefundActivity.this, ScanQrcodeActivity.class);
				// Request code 113 is the value onActivityResult checks to accept the scanned
				// barcode.
				startActivityForResult(intent, 113);
				overridePendingTransition(R.anim.slide_in_up, R.anim.fake_fade_out);
				break;
		}
	}

	private void refund() {
		long nowTime = System.currentTimeMillis(); //获取当前的时间
		//订单号开头为下单时间, 超过24小时不可退款
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssS");
		long refundTime = 0;
		try {
			Date date = dateFormat.parse(refund_num);
			refundTime = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Long diffTime = nowTime - refundTime;
		// 86400000 ms is 24 × 3600 × 1000, one day. An order placed 90000000 ms ago is rejected,
		// while one placed 3600000 ms ago goes on to the merchant config check.
		if (diffTime > 86400000) {
			ToastUtil.showToastShort(getString(R.string.remind_refund));
		} else {
			checkMerchantInfor(mainUrl);
		}
	}

	//dialog 提示设置商户信息
	private void startMerchantSettingDialog() {
		// The text field is hidden because this dialog only prompts. Its OK button opens
		// MerchantSettingActivity so the user can enter merchant info.
		EditAlertDialog editAlertDialog = new EditAlertDialog(this);
		editAlertDialog.getEditText().setVisibility(View.GONE);
		editAlertDialog.setTitle(R.string.delete_dialog_title);
		editAlertDialog.setContent(R.string.merchant_infor_setting_hint);
		editAlertDialog.setOkText(getString(R.string.go_to));
		editAlertDialog.setOkBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMerchantSetting();
			}
		});
	}

	//输入退款密码EditAlertDialog
	private void inputRefundPwdDialog() {
		EditAlertDialog editAlertDialog = new EditAlertDialog(this);
		editAlertDialog.setTitle(R.string.please_input);
		editAlertDialog.setContent(R.string.refund_pwd);
		EditText et_dialog_pwd = editAlertDialog.getEditText();
		et_dialog_pwd.setSingleLine(true);
		// Input is numeric and masked, and the length filter caps it at 6 characters.
		et_dialog_pwd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		int maxLength = 6;
		et_dialog_pwd.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(maxLength)
		});
		editAlertDialog.setOkBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String inputPwd = et_dialog_pwd.getText().toString();
				// A match sends the refund with the order number and amount stored at the confirm
				// tap. A mismatch only shows an error toast.
				if (refundPwd.equals(inputPwd)) {
					cloudPayRefundRequest(refund_num, refund_amount);
				} else {
					ToastUtil.showToastShort(R.string.refund_pwd_input_error);
					return;
				}
			}
		});
	}

	private void startMerchantSetting() {
		Intent intent = new Intent(RefundActivity.this, MerchantSettingActivity.class);
		intent.putExtra("not_init_query", 1002);
		startActivity(intent);
	}

	//返回扫码的结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from request 113 is handled. The barcode only fills the order number
		// field, so the user must still tap confirm to refund.
		if (resultCode == RESULT_OK && requestCode == 113) {
			if (data != null) {
				String barcode = data.getStringExtra("barcode");
				if (barcode != null) {
					et_merchant_num.setText(barcode.toString());
				} else {
					ToastUtil.showToastShort(getString(R.string.refund_scan_failed));
				}

			}
		}
	}

	private void startResultActivity(String result) {
		Intent intent = new Intent(RefundActivity.this, RefundResultActivity.class);
		// Holds either a response code (00, Y3, Y6) or an error text. RefundResultActivity maps
		// the codes to messages and shows any other text as it is.
		intent.putExtra("refund_result_code", result);
		startActivity(intent);
	}

	/**
	 * 退款交易
	 *
	 * @param merchantNum 原商户订单号
	 * @param amount      退款金额
	 */
	private void cloudPayRefundRequest(String merchantNum, String amount) {
		Map<String, String> map = new HashMap<>();
		map.put("version", "2.0");
		map.put("signType", "SHA256");
		map.put("charset", "utf-8");
		// A new order number is generated for the refund itself, and the order being refunded
		// travels as origOrderNum.
		String orderNum = CloudPayUtil.getOrderNO();
		map.put("orderNum", orderNum);
		map.put("origOrderNum", merchantNum);
		map.put("txndir", "Q");
		map.put("busicd", "REFD");
		map.put("inscd", "YOUR_INSCD");
		map.put("mchntid", mMerchantId);
		map.put("terminalid", mTerminalId);
		// The typed amount is converted by CloudPayUtil.amountFormat before it is put in the map
		// and signed.
		String orderAmount = CloudPayUtil.amountFormat(amount);
		map.put("txamt", orderAmount);
		//sign
		String sign = CloudPayUtil.encrypt(CloudPayUtil.sortASCII(map) + mMerchantKey, "SHA-256");
		map.put("sign", sign);
		// The flat map is copied into a JSONObject because Requester.post sends it as the JSON
		// body.
		JSONObject jsonObject = new JSONObject();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			try {
				jsonObject.put(entry.getKey(), entry.getValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Requester.post(Constants.CloudPay.CLOUD_URL, jsonObject, CloudPayResponseEntity.class, new RequestListener<CloudPayResponseEntity>() {
			LoadingDialog loadingDialog;

			@Override
			public void onStart() {
				super.onStart();
				// The loading dialog exists only when the network is available, which is why
				// onFinish checks it for null before dismissing.
				if (NetworkUtil.isNetworkAvailable()) {
					loadingDialog = new LoadingDialog(RefundActivity.this, RefundActivity.this.getString(R.string.loading_refund));
					loadingDialog.show();
				}
			}

			@Override
			public void onSuccess(CloudPayResponseEntity entity) {
				super.onSuccess(entity);
				if (entity != null) {
					String respcd = entity.respcd;
					// For these three codes the code itself goes to the result screen. For any
					// other code the server's errorDetail text is passed, and a null entity opens
					// nothing.
					if ("00".equals(respcd)
							|| "Y3".equals(respcd)
							|| "Y6".equals(respcd)) {
						startResultActivity(respcd);
					} else {
						startResultActivity(entity.errorDetail);
					}
				}
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				super.onError(errorCode, errorMsg);
				// Errors and failures are only logged, and the user gets no message.
				LogUtil.i("LPG", "cloudPayRefundRequest onError : errorCode = " + errorCode + "//errorMsg = " + errorMsg);
			}

			@Override
			public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
				super.onFailure(errorCode, errorMsg, throwable);
				LogUtil.i("LPG", "cloudPayRefundRequest onFailure : errorCode = " + errorCode + "//errorMsg = " + errorMsg + "//throwable = " + throwable);
			}

			@Override
			public void onFinish(boolean success) {
				super.onFinish(success);
				try {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				} catch (Exception e) {
					LogUtil.i("LPG", "cloudPayRefundRequest e = " + e.toString());
				}
			}
		});
	}

	/**
	 * 检测商户号信息是否设置过, 没有则请先添加商户信息
	 */
	public void checkMerchantInfor(String mainUrl) {
		// The device's ANDROID_ID is embedded in the Body filter, so the fetched config is the one
		// stored for this phone.
		String androidId = Settings.Secure.getString(BaseApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		RequestParams params = new RequestParams();
		params.put("DataTypeName", "PhonePaymentConfig");
		params.put("Param", "");
		params.put("Body", "PhoneCode='" + androidId + "'");
		params.put("Token", AppInfoUtil.getToken());
		Requester.post(mainUrl + "/Fetch", params, MerchantSettingEntity.class, new RequestListener<MerchantSettingEntity>() {
			LoadingDialog loadingDialog;

			@Override
			public void onStart() {
				super.onStart();
				if (NetworkUtil.isNetworkAvailable()) {
					loadingDialog = new LoadingDialog(RefundActivity.this, R.string.loading);
					loadingDialog.show();
				}
			}

			@Override
			public void onSuccess(MerchantSettingEntity entity) {
				super.onSuccess(entity);
				if (entity != null) {
					// Both a non-null value and a cleared error flag are required. A value with
					// null configContent means no merchant info is set yet.
					if (entity.getValue() != null && !entity.isHasError()) {
						// 已经设置过商户信息
						if (entity.getValue().getConfigContent() != null) {
							String configContent = entity.getValue().getConfigContent();
							//先解密, 再解析数据
							try {
								// If DesUtil.decrypt throws, a toast is shown and the method
								// returns, so parseData and the password dialog are skipped.
								configContent = DesUtil.decrypt(configContent);
							} catch (Exception e) {
								e.printStackTrace();
								ToastUtil.showToastShort(R.string.merchant_infor_loading_error);
								return;
							}
							// Must run before inputRefundPwdDialog, because the dialog's check and
							// the later signed request read the fields parseData fills.
							parseData(configContent);
							// 解析成功, 弹出AlertDialog
							inputRefundPwdDialog();
						} else {
							//还没有设置过商户信息
							startMerchantSettingDialog();
						}
					} else {
						ToastUtil.showToastShort(R.string.merchant_infor_loading_error);
					}
				} else {
					ToastUtil.showToastShort(R.string.merchant_infor_loading_error);
				}
			}

			@Override
			public void onFinish(boolean success) {
				super.onFinish(success);
				try {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	//解析数据 (key-value)
	private void parseData(String config) {
		// Expects "key=value&key=value" text. With a limit of 2, only the first '=' splits, so
		// "merchantKey=ab=c" stores "ab=c". Unknown keys are skipped, and a later duplicate key
		// overwrites an earlier one. A known key with no '=' yields a one-element array, and
		// reading temps[1] then throws ArrayIndexOutOfBoundsException.
		String[] strings = config.split("&");
		for (int i = 0; i < strings.length; i++) {
			String[] temps = strings[i].split("=", 2);
			switch (temps[0]) {
				case "merchantKey":
					mMerchantKey = temps[1];
					break;
				case "merchantId":
					mMerchantId = temps[1];
					break;
				case "terminalId":
					mTerminalId = temps[1];
					break;
				case "refundPwd":
					refundPwd = temps[1];
					break;
			}
		}
	}

}
