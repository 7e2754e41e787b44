package com.syrizo.scrm.common.service;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.BDataValueDto;

import java.util.List;

/**
 * @desc: 基础数据选项
 **/
public interface BDataOptionService {
    /**
     * 获取基础数据选项，比如 婚姻状况 婚姻状况:0、未婚,1、已婚,2、离异,3、丧偶,4、保密
     * 
     * @param code 编码或ctx code
     * @param pageDto 分页对象
     * @return 基础数据值的数组
     */
    List<BDataValueDto> getBDataOption(String code, PageDto pageDto);

    /**
     * 获取基础数据选项全量，比如 婚姻状况
     * 
     * @param code 编码或ctx code
     * @return 基础数据值的数组
     */
    List<BDataValueDto> getBDataValues(String code);

}
