/*
 * Generic tk.mybatis CRUD for sync_task rows; no custom statements.
 */
package com.syrizo.scrm.dal.synctask.mapper;

import com.syrizo.scrm.dal.synctask.entity.SyncTask;

import tk.mybatis.mapper.common.Mapper;

public interface SyncTaskMapper extends Mapper<SyncTask> {
}
