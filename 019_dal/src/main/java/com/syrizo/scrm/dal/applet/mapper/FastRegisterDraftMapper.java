/*
 * Data access for mini-program fast-registration drafts: a lookup by appId, a merchant listing
 * with an optional register-status filter, and the latest unfinished draft for a store name.
 */
package com.syrizo.scrm.dal.applet.mapper;

import java.util.List;
import org.apache.ibatis.annotations.Param;
import com.syrizo.scrm.dal.applet.entity.FastRegisterDraft;
import tk.mybatis.mapper.common.Mapper;

public interface FastRegisterDraftMapper extends Mapper<FastRegisterDraft> {

    FastRegisterDraft queryByAppId(@Param("appId") String appId);

    /** registerStatus 为 null 时不按状态过滤 */
    List<FastRegisterDraft> queryByBizIdAndRegisterStatus(@Param("bizId") Long bizId, @Param("registerStatus") Integer registerStatus);

    /** 该名称最近一条未注册成功的草稿 */
    FastRegisterDraft queryByNameAndNotSuccess(@Param("storeName") String storeName);
}
