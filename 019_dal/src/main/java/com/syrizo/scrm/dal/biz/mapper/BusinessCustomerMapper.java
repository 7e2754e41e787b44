package com.syrizo.scrm.dal.biz.mapper;

import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface BusinessCustomerMapper extends Mapper<BusinessCustomer> {
    List<String> getAllCorpIds();
    Long getBizId(@Param("corpId") String corpId);
    BusinessCustomer getByCorpId(@Param("corpId") String corpId);
    String getCorpIdById(@Param("bizId") Long bizId);
    /** 未删除商户的 bizId */
    Long getExistBizId(@Param("corpId") String corpId);
}
