package com.syrizo.scrm.synctask.service;

/**
 * Besides full and per-corp sync, there are per-chat calls for create, modify and dismiss, each
 * keyed by corpId and chatId.
 */
public interface ExternalChatSyncService {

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

	/**
	 * 创建转发
	 * @param corpId 企业id
	 * @param chatId 会话id
	 * @param name 会话名称
	 */
	void create(String corpId, String chatId, String name);

	/**
	 * 变更转发
	 * @param corpId 企业id
	 * @param chatId 会话id
	 * @param name 新名称
	 * @param status 转发状态标识
	 */
	void modify(String corpId,String chatId,String name,Integer status);

	/**
	 * 解散转发
	 * @param corpId 企业id
	 * @param chatId 会话id
	 */
	void dismiss(String corpId,String chatId);
}
