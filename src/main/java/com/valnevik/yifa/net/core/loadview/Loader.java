package com.valnevik.yifa.net.core.loadview;

/**
 * 自定义数据请求类，用于界面显示数据加载过程。
 * <p>
 * 请求流程为：loadStart --> loadSuccess/loadFailure --> loadFinish
 * 
 */
public interface Loader {

	/**
	 * 开始加载数据<br>
	 * 请求启动后被回调
	 */
	public void loadStart();

	/**
	 * 加载数据失败<br>
	 * 请求返回码不为0或发生某种异常(如网络、超时等)时被回调
	 */
	public void loadFailure();

	/**
	 * 加载数据成功<br>
	 * 请求返回码为0时被回调
	 */
	public void loadSuccess();

	/**
	 * 加载数据完成<br>
	 * 请求结束时被回调，无论成功/失败都会被调用。
	 */
	public void loadFinished();

}
