package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.NetSchoolGoodsDto;

/**
 * 网校API服务接口
 */
public interface NetSchoolApiService {
    
    /**
     * 保存或更新课程信息到网校系统
     * @param userId 用户ID
     * @param goodsInfo 课程信息
     */
    void saveOrUpdateCourse(Long userId, NetSchoolGoodsDto goodsInfo);
}
