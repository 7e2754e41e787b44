package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.entity.WeworkCorp;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkCorpMapper extends Mapper<WeworkCorp> {
    String getCorpIdByNum(@Param("num") String num);

    WeworkCorp getByNum(@Param("num") String num);
}
