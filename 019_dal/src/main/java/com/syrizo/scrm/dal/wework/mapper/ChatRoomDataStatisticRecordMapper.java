package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.dto.ChatRoomDataStatisticQuery;
import com.syrizo.scrm.dal.wework.entity.ChatRoomDataStatisticRecord;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 每个群主每天一行
 */
public interface ChatRoomDataStatisticRecordMapper extends Mapper<ChatRoomDataStatisticRecord> {
    /** 时间段内每个群主的合计，一页 */
    List<ChatRoomDataStatisticRecord> queryListByParams(ChatRoomDataStatisticQuery query);

    /** 时间段内有记录的群主数 */
    int selectCountByParams(ChatRoomDataStatisticQuery query);

    /** 群主们在某一天的记录 */
    List<ChatRoomDataStatisticRecord> queryByWeworkUserIdsAndStatisticDate(@Param("bizId") Long bizId,
                                                                           @Param("weworkUserIds") Collection<String> weworkUserIds,
                                                                           @Param("statisticDate") Date statisticDate);

    /** 拉取的群统计数据，同一天再拉取时覆盖 */
    int batchInsert(@Param("list") List<ChatRoomDataStatisticRecord> list);

    /** 红包个数、金额累加 */
    int insertOrUpdateRedPacketData(@Param("list") Collection<ChatRoomDataStatisticRecord> list);
}
