/*
 * Declares message storage operations: checking and recording message ids, syncing VipWeworkFile
 * rows through syncFile2Es, and reading WeworkMessage records by id, condition, conversation, send
 * time or request ids. Conversation lookups are keyed by station, wechatId and chatId, and revoke
 * updates take the same station and request ids that queryListByRequestIds reads.
 */
package com.syrizo.scrm.vip.service;

import com.syrizo.scrm.dal.vip.entity.VipWeworkFile;
import com.syrizo.scrm.vip.dto.QueryMsgCondition;
import com.syrizo.scrm.vip.dto.message.WeworkMessageCondition;
import com.syrizo.scrm.vip.dto.message.WeworkMessageIndex;
import com.syrizo.scrm.vip.dto.model.WeworkMessage;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface WeworkCommonMessageService {

    /**
     * Checks by a bare message id, while insertMsgId records a full WeworkMessageIndex.
     */
    boolean existsMsgId(String msgId);

    void insertMsgId(WeworkMessageIndex messageIndex);

    Set<Long> syncFile2Es(List<VipWeworkFile> vipWeworkFiles);

    WeworkMessage selectByPrimaryKeyFromES(String id);

    List<WeworkMessage> selectVipMsgByCondition(WeworkMessageCondition weworkMessageCondition);

    // 查询某条消息之前的一次加好友申请事件
    Optional<WeworkMessage> queryAddFriendBeforeMessage(String station, String wechatId, Date messageTime, String chatId);

    // 查某个会话的消息
    List<WeworkMessage> queryList(String station, String wechatId, String chatId);

    // 按条件查询消息
    List<WeworkMessage> queryList(QueryMsgCondition condition);

    // 按发送时间查询符合条件的消息
    List<WeworkMessage> queryListBySendTime(QueryMsgCondition condition);

    List<WeworkMessage> queryListByRequestIds(String station, Collection<String> requestIds);

    void updateRevokeByRequestIds(String station, Collection<String> requestIds);
}
