package com.tencent.street;

import android.view.View;

import com.tencent.street.overlay.ItemizedOverlay;

/**
 * 街景数据获取监听器
 */
public interface StreetViewListener {
	
	/**
	 * 返回view
	 */
	public void onViewReturn(final View view);
	
	/**
	 * 返回覆盖物
	 * @return ItemizedOverlay 返回的覆盖物
	 */
	public ItemizedOverlay getOverlay();
	
	/**
	 * 加载完成
	 */
	public void onLoaded();
	
	/**
	 * 网络错误
	 */
	public void onNetError();
	
	/**
	 * 数据错误
	 */
	public void onDataError();
	
	/**
	 * 授权失败
	 */
	public void onAuthFail();
}
