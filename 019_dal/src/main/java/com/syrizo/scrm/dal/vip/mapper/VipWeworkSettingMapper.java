/*
 * Read methods over VIP settings for a corp: the latest opening record, all records newest first,
 * or one addType's records newest first, the last under the name qeuryOpenSetting.
 */
package com.syrizo.scrm.dal.vip.mapper;

import com.syrizo.scrm.dal.vip.entity.VipWeworkSetting;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Generic tk.mybatis CRUD for VipWeworkSetting comes from this base.
 */
public interface VipWeworkSettingMapper extends Mapper<VipWeworkSetting> {
    /** 企业最近的开通记录（add_type 1） */
    VipWeworkSetting queryNewOpenSetting(@Param("corpId") String corpId);

    /** 企业的全部开通、扩容记录，新的在前 */
    List<VipWeworkSetting> queryAllSettingBy(@Param("corpId") String corpId);

    /** 企业某一类（1 开通，2 扩容）的记录，新的在前 */
    List<VipWeworkSetting> qeuryOpenSetting(@Param("corpId") String corpId, @Param("addType") Integer addType);
}
