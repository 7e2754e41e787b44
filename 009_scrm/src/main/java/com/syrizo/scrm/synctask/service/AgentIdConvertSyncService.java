package com.syrizo.scrm.synctask.service;

/**
 * Sync entry points for agent id conversion. The no-arg sync() returns a task id, while the
 * per-corp methods return nothing.
 */
public interface AgentIdConvertSyncService {

	/**
	 * 同步全部
	 * @return 任务id
	 */
	Long sync();

	/**
	 * 同步指定客户
	 * @param corpId 客户id
	 */
	void sync(String corpId);

	/**
	 * 同步用户id
	 * @param corpId corpId
	 * @param agentId agentId
	 */
	void syncUserId(String corpId, String agentId);

	/**
	 * 同步code
	 * @param corpId cropId
	 * @param agentCode code
	 */
	void syncExternalUserId(String corpId, String agentCode);
}
