package com.syrizo.scrm.synctask.service;

import com.syrizo.scrm.synctask.service.dto.req.SyncTypeReq;
import com.syrizo.scrm.synctask.service.enums.SyncTaskStatus;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;

import java.util.Date;

/**
 * Task lifecycle: start or startWithOutMq returns a taskId. running(), then success() or failed(),
 * update the task with that same id.
 */
public interface SyncTaskService {

	/**
	 * 获取任务状态
	 *
	 * @param taskId 任务id
	 * @return 状态
	 */
	SyncTaskStatus getTaskStatus(Long taskId);

	/**
	 * 启动所有同步任务
	 */
	void startAll();

	/**
	 * 启动同步服务任务
	 *
	 * @return taskId
	 */
	Long start(Integer syncType);

	/**
	 * 启动同步服务任务
	 *
	 * @param bizId    业务id
	 * @param corpId   客户id
	 * @param taskType 任务类型
	 * @param userId   发起用户
	 * @return taskId
	 */
	Long start(Long bizId, String corpId, SyncTaskType taskType, Long userId);

	/**
	 * 启动同步服务任务
	 *
	 * @param bizId    业务id
	 * @param corpId   客户id
	 * @param taskType 任务类型
	 * @param userId   发起用户
	 * @param status   状态
	 * @return taskId
	 */
	Long startWithOutMq(Long bizId, String corpId, SyncTaskType taskType, Long userId, SyncTaskStatus status);

	/**
	 * 任务开始执行
	 *
	 * @param taskId taskId
	 */
	void running(Long taskId);

	/**
	 * 任务执行成功
	 *
	 * @param taskId taskId
	 * @param storage 数量
	 */
	void success(Long taskId, int storage);

	/**
	 * 任务执行失败
	 *
	 * @param taskId taskId
	 * @param reason 失败原因
	 */
	void failed(Long taskId, String reason);

	/**
	 * 获取最新同步状态
	 * @param req req
	 * @return 时间
	 */
	Date lastSyncTime(SyncTypeReq req);

	/**
	 * 获取正在执行的任务id
	 * @param corpId corp
	 * @param syncTaskType 类型
	 * @return id
	 */
	Long getLastRunningTask(String corpId, SyncTaskType syncTaskType);

}
