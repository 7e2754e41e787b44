package com.syrizo.scrm.dal.shop.mapper;

import com.syrizo.scrm.dal.shop.entity.ShopOpenDraft;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * The step limit and the success status are supplied by the caller, not fixed here.
 */
public interface ShopOpenDraftMapper extends Mapper<ShopOpenDraft> {
    /** Drafts not yet open: before the last step, or at it with basic info not in the given status. */
    List<ShopOpenDraft> selectListByNotOpen(@Param("lastStep") Integer lastStep, @Param("successStatus") Integer successStatus);
}
