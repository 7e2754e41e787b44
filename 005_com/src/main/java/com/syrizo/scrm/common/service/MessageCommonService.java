package com.syrizo.scrm.common.service;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.TalkerMsgCountDto;
import com.syrizo.scrm.common.service.dto.MessageGapCount;
import com.syrizo.scrm.common.service.dto.req.ChatEsReq;
import com.syrizo.scrm.common.service.dto.resp.AggChatUserFromEsResp;
import com.syrizo.scrm.dal.chat.entity.WeworkFile;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Chat message queries and updates backed by ES.
 */
public interface MessageCommonService {

    /**
     * Returns the ES messages that already exist for the given files.
     */
    Set<ChatMsg> existsChatMsg(List<WeworkFile> updateList);
    
    ChatMsg selectByPrimaryKeyFromES(String msgId);

    List<ChatMsg> queryListByCreateTimeCount(ChatEsReq req);

    /**
     * 按会话对象统计消息数
     * @param corpId 企业id
     * @param wechatId 微信id
     * @param days 天数
     * @return 会话对象消息数列表
     */
    List<TalkerMsgCountDto> queryTalkerCountByWechatIdMessageQuery(String corpId, String wechatId, Integer days);

    /**
     * Returns one page of messages together with the total hit count.
     */
    Pair<List<ChatMsg>, Long> queryPageList(String corpId, String wechatId, Integer from, Integer size, Integer textType, String talker);

    /**
     * Writes file info into ES and returns the ids that were updated.
     */
    Set<Long> updateFile2Es(List<WeworkFile> files);

    List<ChatMsg> queryWeworkDayMessageDetail(List<String> userIds, Date startTime, Date endTime, PageDto pageDto);
    /**
     * @desc 撤回消息
     * @param msgId es msgId
     * @param revokeTime 撤回时间
     **/
    Boolean updateRevokeMsg(String msgId, Date revokeTime);

    /**
     * 根据发送者，最近多少条或者某条之前
     * @param corpId 企业id
     * @param sender 发送者
     * @param size 条数限制
     * @param asc 是否升序
     * @param msgId, null 最近的
     * @return es消息
     */
    List<ChatMsg> queryMsgBySender(String corpId, String sender, int size, boolean asc, String msgId);

    /**
     * Latest message of msgType per sender across the given corpIds, keyed by sender.
     */
    Map<String, ChatMsg> queryLastMsgBySender(
            Collection<String> corpIds, Collection<String> sender, String msgType);

    /**
     * At most size messages from sender before the given time, sorted ascending or descending.
     */
    List<ChatMsg> queryMsgBySenderBeforeTime(String corpId, String sender, int size, Date before, boolean asc, String msgType);

    /**
     * @desc 会话内容获取
     **/
    AggChatUserFromEsResp getConversationFromEsMessage(ChatEsReq esMessageInput);

    /**
     * 查询最新消息的时间
     *
     * @return 最新消息的时间，没有消息时返回 null
     */
    Long latestMsgTime();

    /**
     * 根据时间范围查询 es 消息的缺口
     *
     * @param millsStart 开始时间，毫秒
     * @param millsEnd   结束时间，毫秒，开区间
     * @return 缺口列表
     */
    List<MessageGapCount> findGapByTime(Long millsStart, Long millsEnd);

    /**
     * 根据序列号查询 es 消息的缺口
     *
     * @param corpId   企业 id
     * @param seqStart 开始序列号
     * @param seqEnd   结束序列号，开区间
     * @return 缺口
     */
    MessageGapCount findGapBySeq(String corpId, Long seqStart, Long seqEnd);

    /**
     * Sequence values found in [seqStart, seqEnd) for corpId, capped by count.
     */
    List<Integer> findContinueSeq(String corpId, Long seqStart, Long seqEnd, Long count);

    /**
     * Red packet messages in the time window for the given wechat ids, in group chats and in
     * one-to-one chats respectively.
     */
    List<ChatMsg> searchChatRoomHistoryRedPacketMsg(Date startTime, Date endTime, Collection<String> wechatIds);

    List<ChatMsg> searchContactHistoryRedPacketMsh(Date startTime, Date endTime, Collection<String> wechatIds);
}
