/*
 * MyBatis mapper for alias rows: a lookup by a collection of weworkId values plus batch insert and
 * update.
 */
package com.syrizo.scrm.dal.vip.mapper;

import com.syrizo.scrm.dal.vip.entity.VipWeworkAliasInfo;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface VipWeworkAliasInfoMapper extends Mapper<VipWeworkAliasInfo> {
    /**
     * weworkIds is bound as a collection; the result holds whatever rows match.
     */
    List<VipWeworkAliasInfo> queryAlias(@Param("weworkIds") Collection<String> weworkIds);
    int batchInsert(@Param("list") List<VipWeworkAliasInfo> list);
    /**
     * Takes rows in the same list shape as batchInsert.
     */
    int batchUpdate(@Param("list") List<VipWeworkAliasInfo> list);
}
