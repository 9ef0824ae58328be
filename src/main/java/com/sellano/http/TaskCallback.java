package com.sellano.http;

/**
 * The type of result depends on the task that calls back, so implementations cast it.
 */
public abstract class TaskCallback {
	/**
	 * 
	 * @param successed
	 *            true:返回数据, false:未返回数据
	 * @param result
	 *            对象
	 */
	public abstract void OnCallback(boolean successed, Object result);
}
