/*
 * Reads and writes wework_conversation rows. It looks rows up by member, by talker or by pairs of
 * both, inserts in batch, updates row by row, pages a member's list with a matching count, and
 * renames a member id in bulk.
 */
package com.syrizo.scrm.dal.chat.mapper;

import com.syrizo.scrm.dal.chat.dto.ConversationDto;
import com.syrizo.scrm.dal.chat.dto.ConversationListQueryParam;
import com.syrizo.scrm.dal.chat.entity.WeworkConversation;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkConversationMapper extends Mapper<WeworkConversation> {
    /** 商户下有会话的成员 id */
    List<String> queryWeworkUserList(@Param("bizId") Long bizId);
    /**
     * Replaces weworkUserId with newUserId within one enterprise; the int result is the number of
     * rows changed.
     */
    int updateWeworkUserId(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserId") String weworkUserId, @org.apache.ibatis.annotations.Param("newUserId") String newUserId);

    /** 成员与对方的会话 */
    WeworkConversation queryConversion(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId,
                                       @Param("talkerId") String talkerId);

    /** 这些成员的会话 */
    List<WeworkConversation> queryConversionList(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);

    /** 已有的、(成员, 对方) 在 list 中的会话 */
    List<WeworkConversation> queryExistsConversationBatch(@Param("corpId") String corpId, @Param("bizId") Long bizId,
                                                          @Param("list") List<ConversationDto> list);

    int batchInsert(@Param("list") List<WeworkConversation> list);

    /** 按 id 逐条更新各会话中非空的字段（最后一条消息、摘要等） */
    default int batchUpdate(List<WeworkConversation> list) {
        // Issues one updateByPrimaryKeySelective per element, so each element needs its id set and
        // its null fields keep their stored values. n elements cost n statements, and the return
        // value is the sum of affected rows: three elements that each match give 3.
        int count = 0;
        // An empty list returns 0 without touching the database, and a null list throws
        // NullPointerException.
        for (WeworkConversation conversation : list) {
            count += updateByPrimaryKeySelective(conversation);
        }
        return count;
    }

    /** 成员的会话，置顶的在前、新的在前；pageDto 为空时不分页 */
    List<WeworkConversation> queryListByWeworkUserId(ConversationListQueryParam param);

    /**
     * Takes the same param object as queryListByWeworkUserId, so a page and its total use the same
     * filters; an int-returning select must yield a row, because MyBatis cannot unbox a null
     * result.
     */
    int queryListCountByWeworkUserId(ConversationListQueryParam param);
}
