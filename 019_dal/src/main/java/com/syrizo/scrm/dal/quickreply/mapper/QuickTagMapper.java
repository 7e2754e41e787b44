/*
 * MyBatis mapper for quick tags. It addresses rows by quick tag group id, with no bizId or corpId
 * parameter.
 */
package com.syrizo.scrm.dal.quickreply.mapper;

import com.syrizo.scrm.dal.quickreply.entity.QuickTag;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Wework tags of the quick tag groups.
 */
public interface QuickTagMapper extends Mapper<QuickTag> {

    int batchInsert(@Param("list") Collection<QuickTag> list);

    void deleteByQuickTagGroupId(@Param("quickTagGroupId") Long quickTagGroupId);

    /**
     * Takes many group ids at once, so the tags of a page of groups load in one query.
     */
    List<QuickTag> selectByQuickTagGroupIds(@Param("quickTagGroupIds") Collection<Long> quickTagGroupIds);
}
