package com.syrizo.scrm.dal.biz.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;

import java.util.Collection;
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
    String getPkgIdsById(@Param("id") Long id);
    List<Long> queryAllBizIds();
    /** bizId -> corpId */
    @MapF2F
    Map<Long, String> queryCorpIdsByIds(@Param("ids") Collection<Long> ids);
    List<BusinessCustomer> queryBizIdAndCorpIdByStatusAndDelFlag(@Param("status") Integer status, @Param("isDeleted") Integer isDeleted);
    /** corpId -> 申请人的成员编号 */
    @MapF2F
    Map<String, String> selectCorpIdAndApplyWeworkUserId();
}
