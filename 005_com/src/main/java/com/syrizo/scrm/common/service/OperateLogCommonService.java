package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.enums.OperateLogTypeEnum;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * @desc 操作日志公用service
 **/
public interface OperateLogCommonService {

    /**
     * 保存操作日志
     * @param bizId 商户id
     * @param corpId 企业id
     * @param operator 操作人id
     * @param type 操作类型
     * @param content 操作内容
     */
    void saveOperateLog(Long bizId, String corpId, String operator, OperateLogTypeEnum type, String content);

    /**
     * 根据用户编号批量获取用户最近登录时间
     */
    Map<Long, Date> queryRecentLoginTimeByUserIds(Set<Long> userIdList);
}
