package com.syrizo.scrm.dal.groupsend.mapper;

import com.syrizo.scrm.dal.groupsend.entity.WeworkTmpStore;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 筛选结果的暂存（wework_tmp_store）
 */
public interface WeworkTmpStoreMapper extends Mapper<WeworkTmpStore> {

    /** requestId 下最新的一条未删除的暂存；没有时 null */
    WeworkTmpStore queryByRequestId(@Param("requestId") String requestId);
}
