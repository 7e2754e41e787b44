/*
 * Keeps join records in step with platform events. On a new add, updateBeforeRecord retires older
 * rows for the same platform linkId, member and customer. Friend removal and chat changes update
 * the current rows in place. The count and detail queries read only current rows for lists and
 * friend details.
 */
package com.syrizo.scrm.dal.customeracquisition.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.customeracquisition.dto.QueryFriendDetail;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionJoinRecord;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * updateJoinRecordAddStatus has no link parameter, so one removal marks the member-customer pair's
 * current rows under every link. The updates key links by the platform linkId String, while
 * queryAcquisitionLinkAddFriendCount takes this table's Long link ids.
 */
public interface WeworkCustomerAcquisitionJoinRecordMapper extends Mapper<WeworkCustomerAcquisitionJoinRecord> {

    /** 同一链接、成员、客户之前的记录记为删除（is_deleted = 1），只留新插入的一条 */
    int updateBeforeRecord(@Param("bizId") Long bizId, @Param("linkId") String linkId,
                           @Param("weworkUserId") String weworkUserId, @Param("contactId") String contactId);

    /** 成员与客户不再是好友：未删除的记录 add_status = 0，记下删除时间 */
    int updateJoinRecordAddStatus(@Param("bizId") Long bizId, @Param("weworkUserId") String weworkUserId,
                                  @Param("contactId") String contactId, @Param("delTime") Date delTime);

    /** 成员与客户未删除记录的会话状态；linkId 为空时不限链接 */
    int updateChatStatus(@Param("bizId") Long bizId, @Param("linkId") String linkId,
                         @Param("weworkUserId") String weworkUserId, @Param("contactId") String contactId,
                         @Param("chatStatus") Integer chatStatus);

    /** 链接 id -> 经它加好友的 成员-客户 数（未删除的记录） */
    @MapF2F
    Map<Long, Integer> queryAcquisitionLinkAddFriendCount(@Param("bizId") Long bizId,
                                                          @Param("linkIds") Collection<Long> linkIds);

    /** 经一条链接加好友的未删除记录，新加的在前；条件见 QueryFriendDetail */
    List<WeworkCustomerAcquisitionJoinRecord> queryAddFriendByLinkId(QueryFriendDetail query);
}
