package com.syrizo.scrm.meeting.service;

import com.syrizo.scrm.dal.meeting.dto.MajorCustomerListRes;
import com.syrizo.scrm.meeting.dto.reponse.HitKeywordRes;
import com.syrizo.scrm.meeting.dto.reponse.MeetingGoodsInfoResp;
import com.syrizo.scrm.meeting.dto.reponse.MeetingGoodsStatisticResp;
import com.syrizo.scrm.meeting.dto.request.HitKeywordReq;
import com.syrizo.scrm.meeting.dto.request.MajorCustomerReq;
import com.syrizo.scrm.meeting.dto.request.MeetingGoodsStatisticReq;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Major customer lists, keyword hits and goods marketing statistics for meetings, keyed by the
 * request objects' filters.
 */
public interface MeetingStatisticService {

    /**
     * 重点客户列表
     * @param majorCustomerReq
     * @return
     */
    List<MajorCustomerListRes> queryMajorCustomerList(MajorCustomerReq majorCustomerReq);

    /**
     * Returns the number of major customers per meeting id; callers should not assume every
     * requested id appears as a key.
     */
    Map<Long, Integer> queryMajorCustomerCount(List<Long> meetingIds);

    List<HitKeywordRes> queryMajorCustomerHitList(HitKeywordReq hitKeywordReq);

    /**
     * Writes the export straight into the servlet response, so nothing else should be written to
     * it.
     */
    void exportMajorCustomerList(HttpServletResponse response, MajorCustomerReq majorCustomerReq);

    /**
     * 获取会议产品营销统计（获客来源）
     * @param meetingGoodsStatisticReq
     * @return
     */
    List<MeetingGoodsStatisticResp> getMeetingGoodsStatistic(MeetingGoodsStatisticReq meetingGoodsStatisticReq);

    /**
     * 获取会议产品营销明细列表（获客来源）
     * @param meetingGoodsStatisticReq
     * @return
     */
    List<MeetingGoodsInfoResp> getMeetingGoodsInfoList(MeetingGoodsStatisticReq meetingGoodsStatisticReq);
}
