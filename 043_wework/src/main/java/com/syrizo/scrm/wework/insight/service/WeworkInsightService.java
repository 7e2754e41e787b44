package com.syrizo.scrm.wework.insight.service;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;

import com.syrizo.scrm.common.service.BDataOptionService;
import com.syrizo.scrm.dal.wework.entity.WeworkUserStatisticsRecord;
import com.syrizo.scrm.wework.insight.dto.ChatRoomStatisticData;
import com.syrizo.scrm.wework.insight.service.dto.ContactStatisticData;
import com.syrizo.scrm.wework.weworkuser.dto.ExternalStatisticMutilParams;
import com.syrizo.scrm.wework.weworkuser.dto.ExternalUserStatisticDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Every time range in these methods is inclusive at both ends, so adjacent runs that share a
 * boundary instant can count that instant twice.
 */
public interface WeworkInsightService extends BDataOptionService {

    /**
     * 处理抢红包消息
     * @param msg chatMsg
     */
    void handleRedPacketMsg(ChatMsg msg);

    /**
     * 拉取群统计数据
     * @param startTime 开始时间(含)
     * @param endTime 结束时间(含)
     * @param weworkUserId 员工id
     */
    void pullChatRoomStatisticData(Date startTime, Date endTime,Long weworkUserId);

    /**
     * 同步历史红包数据
     * @param startTime 开始时间(含)
     * @param endTime 结束时间(含)
     */
    void syncChatRoomHistoryRedPacketData(Date startTime, Date endTime);

    /**
     * 联系人总数数据统计
     * @param params 查询条件
     * @return 结果
     */
    ExternalUserStatisticDto getContactDistinctStatisticData(ExternalStatisticMutilParams params);

    /**
     * 获取群统计数据
     * @param params 查询条件
     * @return 查询结果
     */
    List<ChatRoomStatisticData> getChatRoomStatisticData(ExternalStatisticMutilParams params);

    /**
     * 拉取联系人统计数据
     * @param startTime 开始时间(含)
     * @param endTime 结束时间(含)
     * @param weworkUserId 员工id
     */
    void pullContactStatisticData(Date startTime, Date endTime,Long weworkUserId);
    /**
     * 获取联系人统计数据
     * @param params 查询条件
     * @return 查询结果
     */
    List<ContactStatisticData> getContactStatisticData(ExternalStatisticMutilParams params);

    /**
     * 统计联系人去重总数
     */
    void statisticContactDistinctTotalCount();

    /**
     * 拉取员工行为数据
     * @param weworkCorpId 企业id
     * @param startTime 开始时间(含)
     * @param endTime 结束时间(含)
     * @param weworkUserIds 员工微信id列表
     * @return 拉取结果
     */
    List<WeworkUserStatisticsRecord> pullUserBehaviorData(Long weworkCorpId,Date startTime,Date endTime,Collection<String> weworkUserIds);

    /**
     * 处理联系人统计质检日志
     */
    void handleContactStatisticQualityCheckLog();

    /**
     * 处理联系人红包数据
     * @param startTime 开始时间(含)
     * @param endTime 结束时间(含)
     */
    void handleContactRedPacketData(Date startTime, Date endTime);

    /**
     * 更新新增或删除联系人数据
     * @param startTime 开始时间(含)
     * @param endTime 结束时间(含)
     * @param weworkUserId 员工id
     */
    void updateAddOrDelContactData(Date startTime, Date endTime,Long weworkUserId);
}
