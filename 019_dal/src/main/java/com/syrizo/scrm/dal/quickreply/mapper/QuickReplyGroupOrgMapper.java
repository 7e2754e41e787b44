/*
 * MyBatis mapper for the department rows of corp quick reply groups. Rows are listed by numeric
 * group id, inserted in bulk and removed by ids, all within bizId.
 */
package com.syrizo.scrm.dal.quickreply.mapper;

import com.syrizo.scrm.dal.quickreply.entity.QuickReplyGroupOrg;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Departments a corp quick reply group is visible to.
 */
public interface QuickReplyGroupOrgMapper extends Mapper<QuickReplyGroupOrg> {

    List<QuickReplyGroupOrg> groupOrgList(@Param("groupId") Long groupId, @Param("bizId") Long bizId);

    void insertOrgList(@Param("list") Collection<QuickReplyGroupOrg> list);

    /**
     * Returns void, so the number of rows removed is not reported to the caller.
     */
    void deleteNodeByIds(@Param("ids") Collection<Long> ids, @Param("updateBy") Long updateBy, @Param("bizId") Long bizId);
}
