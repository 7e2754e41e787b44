/*
 * A MyBatis mapper for quality-check hit rows. It lists them by enterprise or by message and marks
 * a batch of them as revoked.
 */
package com.syrizo.scrm.dal.qualitycheck.mapper;

import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckLog;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface QualityCheckLogMapper extends Mapper<QualityCheckLog> {
    List<QualityCheckLog> queryListByCorpId(@Param("corpId") String corpId);

    List<QualityCheckLog> queryByMsgId(@Param("msgId") String msgId);

    /** 标为已撤回 */
    int updateRevoke(@Param("ids") Collection<Long> ids);
}
