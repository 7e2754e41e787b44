package com.syrizo.scrm.dal.biz.mapper;

import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface BusinessCustomerMapper extends Mapper<BusinessCustomer> {
}
