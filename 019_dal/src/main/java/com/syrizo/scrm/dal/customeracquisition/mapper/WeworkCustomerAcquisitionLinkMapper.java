package com.syrizo.scrm.dal.customeracquisition.mapper;

import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionLink;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkCustomerAcquisitionLinkMapper extends Mapper<WeworkCustomerAcquisitionLink> {

    /** 未删除的链接 */
    List<WeworkCustomerAcquisitionLink> selectByNums(@Param("nums") Collection<String> nums);
}
