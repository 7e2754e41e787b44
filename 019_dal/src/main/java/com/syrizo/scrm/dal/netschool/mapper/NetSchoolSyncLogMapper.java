/*
 * Gives generic tk.mybatis CRUD access to NetSchoolSyncLog rows, with no custom queries.
 */
package com.syrizo.scrm.dal.netschool.mapper;

import com.syrizo.scrm.dal.netschool.entity.NetSchoolSyncLog;

import tk.mybatis.mapper.common.Mapper;

public interface NetSchoolSyncLogMapper extends Mapper<NetSchoolSyncLog> {
}
