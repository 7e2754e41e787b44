package com.syrizo.scrm.synctask.service;

/**
 * start() returns no task id, unlike the sync() methods of the other services; fetch() handles a
 * single corp.
 */
public interface UpgradeOpenCorpIdService {

	/**
	 * 批量激活
	 */
	void start();

	/**
	 * 单个激活
	 * @param corpId corp
	 */
	void fetch(String corpId);

}
