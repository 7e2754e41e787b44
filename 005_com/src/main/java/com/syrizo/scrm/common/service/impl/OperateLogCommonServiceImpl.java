/*
 * Writes one operation-log row per call and reads the latest login time for a set of users, both
 * through OperateLogMapper. saveOperateLog never lets an error reach its caller: any exception is
 * logged and dropped, so a failed log write does not fail the operation being logged.
 */
package com.syrizo.scrm.common.service.impl;

import com.google.common.collect.Maps;
import com.syrizo.scrm.common.enums.OperateLogTypeEnum;
import com.syrizo.scrm.common.service.OperateLogCommonService;
import com.syrizo.scrm.dal.operatelog.entity.OperateLog;
import com.syrizo.scrm.dal.operatelog.mapper.OperateLogMapper;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OperateLogCommonServiceImpl implements OperateLogCommonService {
    private static final Logger log = LoggerFactory.getLogger(OperateLogCommonServiceImpl.class);

    @Autowired
    private OperateLogMapper operateLogMapper;
    
    
    public void saveOperateLog(
            Long operatorId,
            String module,
            String page,
            OperateLogTypeEnum operateType,
            String comment) {
        try{
            // 记录日志
            OperateLog operateLog = new OperateLog();
            operateLog.setModule(module);
            operateLog.setPage(page);
            // The enum value is narrowed to a byte for the column.
            operateLog.setType((byte)operateType.getValue());
            // 超过450字符的备注截取前400字符
            if(StringUtils.isNotBlank(comment) && comment.length() > 450){
                comment = comment.substring(0,400);
            }
            operateLog.setComment(comment);
            // The operator is recorded as both creator and updater, with two separate timestamps.
            operateLog.setCreateBy(operatorId);
            operateLog.setCreateTime(new Date());
            operateLog.setUpdateBy(operatorId);
            operateLog.setUpdateTime(new Date());
            operateLogMapper.insertSelective(operateLog);
        } catch (Exception e){
            log.error("记录用户操作日志失败:", e);
        }
    }

    /**
     * A null or empty set returns an empty concurrent map without a query. Otherwise the mapper's
     * map is returned as it is, so its type depends on the mapper.
     */
    public Map<Long, Date> queryRecentLoginTimeByUserIds(Set<Long> userIds) {
        Map<Long, Date> resultMap = Maps.newConcurrentMap();
        if (CollectionUtils.isEmpty(userIds)) {
            return resultMap;
        }
        resultMap = operateLogMapper.queryRecentLoginTimeByUserIds(userIds);
        return resultMap;
    }
}
