package com.syrizo.scrm.synctask.service;

/**
 * @desc 同步应用信息，如果有变，通知业务提供方
 */
@Deprecated
public interface SuiteSyncService {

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
