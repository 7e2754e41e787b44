/*
 * Declares queries over quality-check logs, each taking one QualityCheckEsDto filter. They return
 * a PageHelper Page of logs, an unpaged list, or count maps keyed by Integer or Long. The ByDate
 * variants nest those maps under a Date key.
 */
package com.syrizo.scrm.chat.check.service;

import com.github.pagehelper.Page;
import com.syrizo.scrm.chat.check.dto.req.QualityCheckEsDto;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckLogEs;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 从 Elasticsearch 查询质检记录及其统计
 */
public interface QualityLogQueryEsService {

    Page<QualityCheckLogEs> queryCheckLogList(QualityCheckEsDto dto);

    Map<Integer, Integer> queryBehaviorCount(QualityCheckEsDto dto);

    Map<Long, Integer> queryBehaviorWordCount(QualityCheckEsDto dto);

    Map<Date, Map<Long, Integer>> queryBehaviorWordCountByDate(QualityCheckEsDto dto);

    Map<Date, Map<Integer, Integer>> queryBehaviorCountByDate(QualityCheckEsDto dto);

    List<QualityCheckLogEs> queryQualityCheckLogEsList(QualityCheckEsDto dto);
}
