/*
 * Mapper for shop_register_log; beyond the base CRUD, it only reads back one log row per bizId
 * through selectLastLogByBizId.
 */
package com.syrizo.scrm.dal.shop.mapper;

import com.syrizo.scrm.dal.shop.entity.ShopRegisterLog;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ShopRegisterLogMapper extends Mapper<ShopRegisterLog> {
    ShopRegisterLog selectLastLogByBizId(@Param("bizId") Long bizId);
}
