/*
 * Queries app_review, with generic CRUD from tk.mybatis Mapper and custom lookups by num or by
 * corp and app.
 */
package com.syrizo.scrm.dal.app.mapper;

import com.syrizo.scrm.dal.app.entity.AppReview;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppReviewMapper extends Mapper<AppReview> {
    /** 审核列表：企业名称模糊、应用、状态均可选，新的在前 */
    List<AppReview> queryReview(@Param("corpName") String corpName, @Param("appId") Long appId,
                                @Param("status") Integer status);

    /**
     * The bound statement's id must match this method name exactly, spelling included.
     */
    AppReview queryReivewByNum(@Param("num") String num);

    /** 企业对该应用的申请，新的在前 */
    List<AppReview> queryReviewByAppId(@Param("corpId") String corpId, @Param("appId") Long appId);
}
