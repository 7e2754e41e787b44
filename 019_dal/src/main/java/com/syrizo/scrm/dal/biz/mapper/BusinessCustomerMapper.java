/*
 * Data access for merchant rows, translating among a merchant's identifiers: bizId (the row id),
 * num, corpId, authCorpId and the net-school originId. Some lookups are noted as returning only
 * undeleted merchants while a twin includes deleted ones, so pick the variant deliberately. It
 * also backs the admin merchant list with a paged query and a count that share one BizListDto. The
 * remaining statements handle edits and status updates, find merchants that have lapsed, and mark
 * a set of ids expired.
 */
package com.syrizo.scrm.dal.biz.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.biz.dto.BizListDto;
import com.syrizo.scrm.dal.biz.dto.BizModDto;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface BusinessCustomerMapper extends Mapper<BusinessCustomer> {
    List<String> getAllCorpIds();
    Long getBizId(@Param("corpId") String corpId);
    BusinessCustomer getByCorpId(@Param("corpId") String corpId);
    String getCorpIdById(@Param("bizId") Long bizId);
    /** 未删除商户的 bizId */
    Long getExistBizId(@Param("corpId") String corpId);
    String getNumByCorpId(@Param("corpId") String corpId);
    String getCorpIdByNum(@Param("num") String num);
    BusinessCustomer selectByCorpId(@Param("corpId") String corpId);
    BusinessCustomer selectByNum(@Param("num") String num);
    /**
     * Returns the raw comma-separated package id string, not a parsed list.
     */
    String getPkgIdsById(@Param("id") Long id);
    List<Long> queryAllBizIds();
    /** bizId -> corpId */
    @MapF2F
    Map<Long, String> queryCorpIdsByIds(@Param("ids") Collection<Long> ids);
    List<BusinessCustomer> queryBizIdAndCorpIdByStatusAndDelFlag(@Param("status") Integer status, @Param("isDeleted") Integer isDeleted);
    /** corpId -> 申请人的成员编号 */
    @MapF2F
    Map<String, String> selectCorpIdAndApplyWeworkUserId();
    BusinessCustomer getByAuthCorpId(@Param("authCorpId") String authCorpId);
    /** 未删除的商户 id */
    List<Long> getBizIds();
    /**
     * Overwrites pkgIds for the merchant found by corpId.
     */
    int updateBusinessPkgIds(@Param("corpId") String corpId, @Param("pkgIds") String pkgIds);
    /** 商户列表：名称模糊、状态、类型可选，按 sortField（a.expire_date / a.create_time）和 sortMode（asc / desc）排序，pageDto 分页 */
    List<BusinessCustomer> getBizList(@Param("dto") BizListDto dto, @Param("pageDto") PageDto pageDto);
    /**
     * Total for getBizList with the same BizListDto; it takes no PageDto.
     */
    Integer getCountByBizList(@Param("dto") BizListDto dto);
    /**
     * Sets status on one merchant by id; updateStatusByIds is the bulk version used for expiry.
     */
    int updateStatusById(@Param("status") Integer status, @Param("id") Long id);
    BusinessCustomer queryInitPkgIds(@Param("id") Long id);
    /** 修改类型、账号数、到期日、状态和套餐（pkgIds / initPkgIds 为空时不改），记下修改人 */
    int editBizCustomer(@Param("dto") BizModDto dto, @Param("staffName") String staffName);
    /** 正常状态（1）而到期日早于 date 的商户 */
    List<BusinessCustomer> getExpireBizList(@Param("date") Date date);
    /** 置为已过期（3） */
    int updateStatusByIds(@Param("ids") Collection<Long> ids, @Param("date") Date date, @Param("staffName") String staffName);
    /** 绑定了该网校区域的未删除商户 */
    Long getBizIdByOriginId(@Param("originId") Long originId);
    /**
     * Binds a net-school originId to bizId and records userId; getBizIdByOriginId and
     * getOriginIdByBizId read the link back.
     */
    int updateNetSchoolOriginId(@Param("originId") Long originId, @Param("bizId") Long bizId, @Param("userId") Long userId);
    Long getOriginIdByBizId(@Param("bizId") Long bizId);

    /** 商户头像 */
    String getAvatarById(@Param("id") Long id);

    /** 网校区域(组织节点的网校 id)所属的商户 */
    Long queryBizIdByRegionId(@Param("regionId") Long regionId);
    /** 授权企业 id（服务商的）对应的商户，含已删除的 */
    Long getIdByAuthCorpId(@org.apache.ibatis.annotations.Param("authCorpId") String authCorpId);
    /** 授权企业 id 对应的未删除商户 */
    Long getExistIdByAuthCorpId(@org.apache.ibatis.annotations.Param("authCorpId") String authCorpId);
    /**
     * Sets authCorpId keyed by corpId, with bizId also passed; updateCorpIdByAuthCorpId works the
     * other way and sets corpId keyed by authCorpId.
     */
    int updateAuthCorpIdByCorpId(@org.apache.ibatis.annotations.Param("bizId") Long bizId, @org.apache.ibatis.annotations.Param("authCorpId") String authCorpId, @org.apache.ibatis.annotations.Param("corpId") String corpId);
    /**
     * syncStatus is a primitive int, so a null cannot be passed.
     */
    int updateSyncStatus(@org.apache.ibatis.annotations.Param("bizId") Long bizId, @org.apache.ibatis.annotations.Param("syncStatus") int syncStatus);

    int updateCorpIdByAuthCorpId(@Param("bizId") Long bizId, @Param("authCorpId") String authCorpId, @Param("corpId") String corpId);

    /**
     * Batch fetch of full rows for a collection of ids.
     */
    List<BusinessCustomer> selectByIds(@Param("ids") Collection<Long> ids);
}
