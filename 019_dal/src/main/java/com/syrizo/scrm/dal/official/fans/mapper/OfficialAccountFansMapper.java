/*
 * Pages fans per enterprise, finds a single fan by appId and openId, and updates fans in bulk.
 */
package com.syrizo.scrm.dal.official.fans.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.official.fans.entity.OfficialAccountFans;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OfficialAccountFansMapper extends Mapper<OfficialAccountFans> {
    /**
     * Filters on corpId only; paging comes from pageDto.
     */
    List<OfficialAccountFans> accountFansPage(@Param("corpId") String corpId, @Param("pageDto") PageDto pageDto);
    /**
     * Single-object return: null when the fan is unknown, and MyBatis throws if more than one row
     * matches.
     */
    OfficialAccountFans queryByAppIdOpenId(@Param("appId") String appId, @Param("openId") String openId);

    /**
     * Takes the whole list in one call, bound as list.
     */
    int batchUpdateCustomer(@Param("list") List<OfficialAccountFans> list);
}
