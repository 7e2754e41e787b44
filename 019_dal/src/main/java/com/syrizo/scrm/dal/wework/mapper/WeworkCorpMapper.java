/*
 * Reads WeworkCorp rows by num, corpId, bizId or authCorpId and rewrites their corp ids, on top of
 * the generic tk.mybatis single-table calls; single-object reads return null when nothing matches.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.entity.WeworkCorp;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkCorpMapper extends Mapper<WeworkCorp> {
    String getCorpIdByNum(@Param("num") String num);

    WeworkCorp getByNum(@Param("num") String num);

    WeworkCorp getByCorpId(@Param("corpId") String corpId);

    WeworkCorp getByBizId(@Param("bizId") Long bizId);

    List<String> selectAllAuthedCorpIds();
    /** 已授权、未删除的企业 */
    List<WeworkCorp> selectAllAuthed();
    WeworkCorp getByAuthCorpId(@Param("authCorpId") String authCorpId);
    /** 商户企业的授权企业 id 换为新的（open corpid） */
    int updateAuthCorpIdByCorpId(@org.apache.ibatis.annotations.Param("bizId") Long bizId, @org.apache.ibatis.annotations.Param("authCorpId") String authCorpId, @org.apache.ibatis.annotations.Param("corpId") String corpId);

    /**
     * Takes the same (bizId, authCorpId, corpId) arguments as
     * WeworkUserMapper.updateCorpIdByAuthCorpId, so one set of values can update the company row
     * and its member rows.
     */
    int updateCorpIdByAuthCorpId(@Param("bizId") Long bizId, @Param("authCorpId") String authCorpId, @Param("corpId") String corpId);
}
