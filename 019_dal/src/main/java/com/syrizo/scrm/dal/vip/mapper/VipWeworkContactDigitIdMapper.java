/*
 * MyBatis mapper that adds a single lookup by corpId and contactId to generic CRUD.
 */
package com.syrizo.scrm.dal.vip.mapper;

import com.syrizo.scrm.dal.vip.entity.VipWeworkContactDigitId;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface VipWeworkContactDigitIdMapper extends Mapper<VipWeworkContactDigitId> {
    /**
     * Single-object return: null when absent, and MyBatis throws on more than one match.
     */
    VipWeworkContactDigitId selectByContactId(@Param("corpId") String corpId, @Param("contactId") String contactId);
}
