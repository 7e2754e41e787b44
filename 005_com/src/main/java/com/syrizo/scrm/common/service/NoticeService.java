/*
 * Notice operations. A notice is added, then marked handled either by user id and notice number or
 * all at once for a merchant and user. The listing, follow-up statistics and follow-up appointment
 * queries all take a NoticeQueryReq.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.req.AddNoticeReq;
import com.syrizo.scrm.common.service.dto.req.NoticeQueryReq;
import com.syrizo.scrm.common.service.dto.resp.NoticeItemDto;
import com.syrizo.scrm.common.service.dto.resp.notice.FollowAppointmentStatisticItem;

import java.util.List;

/**
 * 通知
 */
public interface NoticeService {

    void addNotice(AddNoticeReq req);

    /**
     * This method takes no merchant id, unlike dealAll, so the notice is picked out by the user id
     * and notice number alone.
     */
    void dealNotice(Long userId, String num);

    void dealAll(Long bizId, Long userId);

    List<NoticeItemDto> getNoticeList(NoticeQueryReq req);

    List<FollowAppointmentStatisticItem> followAppointmentStatistics(NoticeQueryReq req);

    List<NoticeItemDto> followAppointList(NoticeQueryReq req);

    void backfill(Long bizId);
}
