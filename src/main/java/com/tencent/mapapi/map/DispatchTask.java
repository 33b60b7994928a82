/*
 * A work item for the dispatch list; MapEngine.release calls clearListener on every task.
 */
package com.tencent.mapapi.map;

/**
 * 由调度线程执行的任务. execute返回false或null时任务重新排队.
 */
interface DispatchTask {
	Boolean execute();

	/** 执行成功后调用 */
	void finish();

	Boolean getResult();

	void clearListener();
}
