package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.entity.WeworkContact;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkContactMapper extends Mapper<WeworkContact> {
}
