package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.dto.ContactStatisticDataQuery;
import com.syrizo.scrm.dal.wework.entity.WeworkUserStatisticsRecord;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 每个成员每个统计时间一行；insertOrUpdate* 在该行已有时更新
 */
public interface WeworkUserStatisticsRecordMapper extends Mapper<WeworkUserStatisticsRecord> {
    /** 时间段内每个成员的合计，一页 */
    List<WeworkUserStatisticsRecord> queryListByParams(ContactStatisticDataQuery query);

    /** 时间段内有记录的成员数 */
    int selectCountByParams(ContactStatisticDataQuery query);

    /** 拉取的客户联系数据，已有时覆盖 */
    int insertOrUpdateTotal(@Param("list") List<WeworkUserStatisticsRecord> list);

    /** 红包个数加一，金额累加 */
    int insertOrUpdateRedPacketData(WeworkUserStatisticsRecord record);

    /** 触发敏感词次数加一 */
    int insertOrUpdateTriggerWordData(WeworkUserStatisticsRecord record);

    /** 超时未回复次数加一 */
    int insertOrUpdateTimeOurReplyData(WeworkUserStatisticsRecord record);

    /** 触发其他行为次数加一 */
    int insertOrUpdateTriggerBehaviorData(WeworkUserStatisticsRecord record);

    /** 新增、流失客户数，已有时覆盖 */
    int batchInsertOrUpdateAddOrDelContactCount(@Param("list") List<WeworkUserStatisticsRecord> list);
}
