/*
 * Callbacks for the pause, resume, stop, restart and destroy stages.
 */
package com.tencent.mapapi.map;

/** 
 * 视图/地图的生命周期回调. 
 */
interface LifecycleListener {
	
	public void onPause();
	
	public void onResume();
	
	public void onStop();
	
	public void onRestart();
	
	public void onDestroy();
}
