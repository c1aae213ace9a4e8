/*
 * Sends GET and POST requests, then trims and, when needed, gunzips each text reply before
 * fastjson parses it into the caller's JsonEntity subclass. The result goes to an optional
 * RequestListener and an optional Loader. Every public overload funnels into request, which checks
 * its arguments, builds a fresh BaseTextHttpResponseHandler and picks the matching RequestClient
 * call. The handler turns each HTTP event into an int code, and callback and refreshLoader map
 * that same code to listener and loader methods, always in that order. The handler's
 * requestSuccess flag, set in onSuccess and read in onFinish, decides whether the finish is
 * reported as a success.
 */
package com.valnevik.yifa.net.core.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.entity.JsonEntity;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.Loader;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NetworkUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.ZipUtil;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 用于处理网络请求及响应回调
 */
public class Requester {

	/**
	 * GET请求
	 * 
	 * @param url
	 * @param clazz
	 * @param listener
	 */
	public static <T extends JsonEntity> void get(String url, Class<T> clazz, RequestListener<T> listener) {
		// Both parameter sets are null here, so request takes its url-only branch.
		request(true, url, null, null, clazz, null, listener);
	}

	/**
	 * GET请求
	 * 
	 * @param url
	 * @param params
	 * @param clazz
	 * @param listener
	 */
	public static <T extends JsonEntity> void get(String url, RequestParams params, Class<T> clazz, RequestListener<T> listener) {
		get(url, params, clazz, null, listener);
	}

	/**
	 * GET请求
	 * 
	 * @param url
	 * @param params
	 * @param clazz
	 * @param loader
	 * @param listener
	 */
	public static <T extends JsonEntity> void get(String url, RequestParams params, Class<T> clazz, Loader loader, RequestListener<T> listener) {
		request(true, url, params, null, clazz, loader, listener);
	}

	/**
	 * GET请求
	 * 
	 * @param url
	 * @param jsonParams
	 * @param clazz
	 * @param listener
	 */
	public static <T extends JsonEntity> void get(String url, JSONObject jsonParams, Class<T> clazz, RequestListener<T> listener) {
		get(url, jsonParams, clazz, null, listener);
	}

	/**
	 * GET请求
	 * 
	 * @param url
	 * @param jsonParams
	 * @param clazz
	 * @param loader
	 * @param listener
	 */
	public static <T extends JsonEntity> void get(String url, JSONObject jsonParams, Class<T> clazz, Loader loader, RequestListener<T> listener) {
		request(true, url, null, jsonParams, clazz, loader, listener);
	}

	/**
	 * POST请求
	 * 
	 * @param url
	 * @param clazz
	 * @param listener
	 */
	public static <T extends JsonEntity> void post(String url, Class<T> clazz, RequestListener<T> listener) {
		request(false, url, null, null, clazz, null, listener);
	}

	/**
	 * POST请求
	 * 
	 * @param url
	 * @param params
	 * @param clazz
	 * @param listener
	 */
	public static <T extends JsonEntity> void post(String url, RequestParams params, Class<T> clazz, RequestListener<T> listener) {
		post(url, params, clazz, null, listener);
	}

	/**
	 * POST请求
	 * 
	 * @param url
	 * @param params
	 * @param clazz
	 * @param loader
	 * @param listener
	 */
	public static <T extends JsonEntity> void post(String url, RequestParams params, Class<T> clazz, Loader loader, RequestListener<T> listener) {
		request(false, url, params, null, clazz, loader, listener);
	}

	/**
	 * POST请求
	 * 
	 * @param url
	 * @param jsonParams
	 * @param clazz
	 * @param listener
	 */
	public static <T extends JsonEntity> void post(String url, JSONObject jsonParams, Class<T> clazz, RequestListener<T> listener) {
		post(url, jsonParams, clazz, null, listener);
	}

	/**
	 * POST请求
	 * 
	 * @param url
	 * @param jsonParams
	 * @param clazz
	 * @param loader
	 * @param listener
	 */
	public static <T extends JsonEntity> void post(String url, JSONObject jsonParams, Class<T> clazz, Loader loader, RequestListener<T> listener) {
		request(false, url, null, jsonParams, clazz, loader, listener);
	}

	/**
	 * 组织参数并发出请求。<br>
	 * 当params和jsonParams都不为null时，params优先。
	 * 
	 * @param getRequest
	 *            是否为GET请求
	 * @param url
	 * @param params
	 * @param jsonParams
	 *            json格式的参数
	 * @param clazz
	 * @param loader
	 * @param listener
	 */
	@SuppressWarnings("unchecked")
	private static <T extends JsonEntity> void request(boolean getRequest, String url, RequestParams params, JSONObject jsonParams, Class<T> clazz,
			Loader loader, RequestListener<T> listener) {
		// 检查
		if (url == null) {
			// Both checks throw on the caller's thread before any handler exists, so neither
			// listener nor loader hears about a null url or clazz.
			throw new IllegalArgumentException("url can't be null.");
		}
		if (clazz == null) {
			throw new IllegalArgumentException("clazz can't be null.");
		}
		// A missing network only shows a toast and the method does not return, so the request is
		// still sent and any failure comes back through the handler.
		if (!NetworkUtil.isNetworkAvailable()) {
			ToastUtil.showToastShort(R.string.network_unavaiLable);
		}
		// Each request gets a new handler because it carries the requestSuccess flag for that
		// request alone.
		BaseTextHttpResponseHandler<T> responseHandler = new BaseTextHttpResponseHandler<T>(url, clazz, loader, listener);
		LogUtil.d(Requester.class, "url: " + url);
		// params wins over jsonParams, and with both null the request goes out with only the url.
		if (params != null) {
			LogUtil.d(Requester.class, "params: " + params.toString());
			if (getRequest) {
				RequestClient.get(url, params, responseHandler);
			} else {
				LogUtil.e(Requester.class, "url: " + url + "/" + clazz.getName());
				RequestClient.post(url, params, responseHandler);
			}

		} else {
			if (jsonParams != null) {
				LogUtil.d(Requester.class, "params: " + jsonParams.toString());
				if (getRequest) {
					RequestClient.get(url, jsonParams, responseHandler);
				}else{
					RequestClient.post(url, jsonParams, responseHandler);
				}

			} else {
				if (getRequest) {
					RequestClient.get(url, responseHandler);
				}else{
					RequestClient.post(url, responseHandler);
				}
			}
		}
	}

	/**
	 * 自定义基础请求回调Handler
	 * 
	 * @param <T>
	 *            自定义实体类型
	 */
	private static class BaseTextHttpResponseHandler<T extends JsonEntity> extends TextHttpResponseHandler {

		private String url;
		private Class<T> clazz;
		private Loader loader;
		private RequestListener<T> listener;
		/**
		 * The only mutable field; it is set in onSuccess and read in onFinish to choose between
		 * the two finish codes.
		 */
		private boolean requestSuccess = false;

		public BaseTextHttpResponseHandler(String url, Class<T> clazz, Loader loader, RequestListener<T> listener) {
			this.url = url;
			this.clazz = clazz;
			this.loader = loader;
			this.listener = listener;
		}

		@Override
		public void onStart() {
			// In this method and the other three handler callbacks, the listener is told before
			// the loader.
			callback(url, listener, CALLBACK_START);
			refreshLoader(loader, CALLBACK_START);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseBody) {
			LogUtil.d(Requester.class, "responseBody: " + responseBody);
			// A body longer than 84 characters with no '{' loses its first 76 and last 9
			// characters. For example, a 100-character body keeps the 15 characters from index 76
			// to 90.
			if (responseBody != null && responseBody.length() > 84 && !responseBody.contains("{"))// 去除头部连接痕迹
			{
				responseBody = responseBody.substring(76, responseBody.length() - 9);
			}
			LogUtil.d(Requester.class, "formated responseBody: " + responseBody);
			LogUtil.e("ResponseBodyR解压前", responseBody);
			if (responseBody != null && !responseBody.contains("{"))// 只做一次ungzip,ungzip失败时走onFailure()方法
			{
				try {
					responseBody = ZipUtil.ungzip(responseBody);
					LogUtil.e("ResponseBodyR解压后", responseBody);
				} catch (Exception e) {
					LogUtils.e("ResponseBodyR解压失败");
					// The body handed to onFailure is the trimmed, still compressed text, and the
					// return stops the JSON parse from running on it.
					this.onFailure(statusCode, headers, responseBody, e);
					return;
				}
			}
			try {
				// The parsed code picks the path. A code of 0 calls listener.onSuccess and
				// loader.loadSuccess, while a code such as 5 calls listener.onError(5, msg) and
				// loader.loadFailure. A null parse result makes entity.code throw
				// NullPointerException, which the last catch sends to onFailure.
				T entity = JSON.parseObject(responseBody, clazz);
				callback(url, listener, entity.code, entity.msg, entity);
				refreshLoader(loader, entity.code);
				// The flag is set only after the listener and loader are told, and nothing resets
				// it, so onFinish reports true only when the parsed code was 0.
				if (entity.code == 0) {
					requestSuccess = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				LogUtil.e(Requester.class, e.getMessage(), e);
				// 如果报错，尝试解析code与msg
				try {
					// Fallback parse for code and msg only. A nonzero code reaches the listener with a
					// null entity, a zero code is reported through onFailure, and onFinish reports
					// false because requestSuccess is left unset.
					JsonEntity emptyEntity = JSON.parseObject(responseBody, JsonEntity.class);
					// Rethrowing the original JSONException lands in the catch below, so onFailure
					// receives the parse error itself.
					if (emptyEntity.code == CALLBACK_SUCCESS) {
						throw e;
					}
					callback(url, listener, emptyEntity.code, emptyEntity.msg, null);
					refreshLoader(loader, emptyEntity.code);
				} catch (Exception e1) {
					this.onFailure(statusCode, headers, responseBody, e1);
				}
			} catch (Exception e) {
				// This catch also takes exceptions thrown from the listener or loader calls above,
				// which are then reported through onFailure.
				this.onFailure(statusCode, headers, responseBody, e);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
			// The listener's onFailure gets CALLBACK_FAILURE (-104) as its code and a null msg, so
			// any code the server sent is not passed on.
			callback(url, listener, CALLBACK_FAILURE, null, null, error);
			refreshLoader(loader, CALLBACK_FAILURE);
			if (error != null) {
				error.printStackTrace();
				LogUtil.e(Requester.class, error.getMessage());
			}
		}

		@Override
		public void onFinish() {
			// Reached after the success or failure path has set requestSuccess, or left it false.
			int code = requestSuccess ? CALLBACK_SUCCESS_FINISH : CALLBACK_FALIED_FINISH;
			callback(url, listener, code);
			refreshLoader(loader, code);
		}

	}

	/**
	 * Negative values keep lifecycle events apart from server codes, while 0 doubles as the
	 * server's success code. A server reply whose code equals one of these negatives is dispatched
	 * as that event by both callback and refreshLoader.
	 */
	private static final int CALLBACK_START = -101;
	private static final int CALLBACK_FAILURE = -104;
	private static final int CALLBACK_SUCCESS = 0;
	private static final int CALLBACK_SUCCESS_FINISH = -102;
	private static final int CALLBACK_FALIED_FINISH = -103;

	/**
	 * 根据状态码刷新 Loader
	 * 
	 * @param loader
	 * @param code
	 */
	private static void refreshLoader(Loader loader, int code) {
		// A null loader is skipped. Any code not named below, meaning any nonzero server code, is
		// shown as a failure.
		if (loader != null) {
			switch (code) {
			case CALLBACK_START:
				loader.loadStart();
				break;
			case CALLBACK_SUCCESS:
				loader.loadSuccess();
				break;
			case CALLBACK_FAILURE:
				loader.loadFailure();
				break;
			case CALLBACK_SUCCESS_FINISH:
			case CALLBACK_FALIED_FINISH:
				loader.loadFinished();
				break;
			default:
				loader.loadFailure();
				break;
			}
		}
	}

	/**
	 * Short forms of callback that fill the missing msg, entity and error with null.
	 */
	private static <T extends JsonEntity> void callback(String url, RequestListener<T> listener, int code) {
		callback(url, listener, code, null, null, null);
	}

	private static <T extends JsonEntity> void callback(String url, RequestListener<T> listener, int code, String msg, T entity) {
		callback(url, listener, code, msg, entity, null);
	}

	private static <T extends JsonEntity> void callback(String url, RequestListener<T> listener, int code, String msg, T entity, Throwable error) {
		// A null listener is skipped, so a request may run with only a loader or with neither.
		if (listener != null) {
			switch (code) {
			case CALLBACK_START:
				listener.onStart();
				LogUtil.d(Requester.class, url + ": onStart()");
				break;
			case CALLBACK_SUCCESS:
				listener.onSuccess(entity);
				LogUtil.d(Requester.class, url + ": onSuccess()");
				break;
			case CALLBACK_FAILURE:
				listener.onFailure(code, msg, error);
				LogUtil.d(Requester.class, url + ": onFailure()");
				break;
			case CALLBACK_SUCCESS_FINISH:
				listener.onFinish(true);
				LogUtil.d(Requester.class, url + ": onFinish(true)");
				break;
			case CALLBACK_FALIED_FINISH:
				listener.onFinish(false);
				LogUtil.d(Requester.class, url + ": onFinish(false)");
				break;
			default:
				// Nonzero server codes land here, so onError gets the server's code and msg but
				// not the entity.
				listener.onError(code, msg);
				LogUtil.d(Requester.class, url + ": onError()");
				break;
			}
		}
	}

}
