package com.syrizo.scrm.synctask.service;

/**
 * sync() runs every corp and returns a task id; fetch() handles a single corp.
 */
public interface CustomizedSyncService {

	/**
	 * 同步全部
	 * @return 任务id
	 */
	Long sync();

	/**
	 * 拉取指定客户
	 * @param corpId 客户id
	 */
	void fetch(String corpId);
}
