package com.syrizo.scrm.dal.quickreply.mapper;

import com.syrizo.scrm.dal.quickreply.entity.QuickTagGroup;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Quick tag groups; listed per creator, a null groupName lists all and paging is skipped when offset is null.
 */
public interface QuickTagGroupMapper extends Mapper<QuickTagGroup> {

    /**
     * Counts within one biz and creator.
     */
    int queryCountByGroupName(@Param("bizId") Long bizId, @Param("createBy") Long createBy, @Param("groupName") String groupName);

    QuickTagGroup selectByNum(@Param("num") String num);

    int queryCountByCreateBy(@Param("createBy") Long createBy, @Param("groupName") String groupName);

    /**
     * Shares its filters with queryCountByCreateBy; keep them in step for paging totals.
     */
    List<QuickTagGroup> queryList(@Param("offset") Integer offset, @Param("pageSize") Integer pageSize,
            @Param("createBy") Long createBy, @Param("groupName") String groupName);
}
