/*
 * Reads the tag links of one fan.
 */
package com.syrizo.scrm.dal.official.fans.mapper;

import com.syrizo.scrm.dal.official.fans.entity.OfficialAccountFansTag;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OfficialAccountFansTagMapper extends Mapper<OfficialAccountFansTag> {
    /**
     * The fan id is passed as a String, matching the field type in OfficialAccountFansTag.
     */
    List<OfficialAccountFansTag> queryTagByTypeAndFansId(@Param("fansId") String fansId);
}
