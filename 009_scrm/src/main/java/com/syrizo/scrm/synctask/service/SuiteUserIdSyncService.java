package com.syrizo.scrm.synctask.service;

import java.util.List;

/**
 * Deprecated. Matching of suite department and member ids for a corp; isMatching() reports whether
 * a match is still in progress for that corp.
 */
@Deprecated
public interface SuiteUserIdSyncService {

	/**
	 * 批量激活
	 * @return 结果
	 */
	Long sync();

	/**
	 * 单个激活
	 * @param corpId corp
	 */
	void fetch(String corpId);

	/**
	 * 匹配
	 * @param corpId corp
	 * @param suiteDepartIds 部门id
	 * @param memberIds 成员id
	 */
	void tryMatchUserIds(String corpId, List<Integer> suiteDepartIds, List<String> memberIds);

	/**
	 * 尝试获取
	 * @param corpId corp
	 * @param wwDepartIds 部门列表
	 * @param weworkUserIds 用户列表
	 */
	void fetchSuiteDepartIds(String corpId, List<Integer> wwDepartIds, List<String> weworkUserIds);

	/**
	 * 是否正在匹配
	 * @param corpId corp
	 * @return boolean
	 */
	boolean isMatching(String corpId);
}
