/*
 * Declares statistics for a friend fission plan: headline counts, plan data, customer hierarchy,
 * daily increment trend, funnel, and channel, member and contact analyses, plus two exports. Most
 * queries take a PlanStatisticsReq, while the contact queries take their own request types.
 * Several results come back as untyped maps rather than DTOs.
 */
package com.syrizo.scrm.friendfission.service;

import com.syrizo.scrm.dal.marketing.dto.DayContactCountDto;
import com.syrizo.scrm.dal.marketing.dto.FriendFissionFunnel;
import com.syrizo.scrm.friendfission.dto.ContactAnalyzeReq;
import com.syrizo.scrm.friendfission.dto.ContactHelpDetailReq;
import com.syrizo.scrm.friendfission.dto.ContactHelpDetailResp;
import com.syrizo.scrm.friendfission.dto.PlanStatisticsReq;
import com.syrizo.scrm.friendfission.dto.resp.PlanBasicDataRespDto;
import com.syrizo.scrm.friendfission.dto.resp.StatisticsBasicInfoRespDto;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface FriendFissionStatisticService {

    StatisticsBasicInfoRespDto statisticBasicInfo(PlanStatisticsReq planStatisticsReq);

    PlanBasicDataRespDto planBasicData(PlanStatisticsReq planStatisticsReq);

    /**
     * Rows come back as maps of String keys to values rather than a typed DTO, so callers must
     * know the keys.
     */
    List<Map<String, Object>> queryCustomerHierarchicalDto(PlanStatisticsReq planStatisticsReq);

    List<DayContactCountDto> queryCustomerIncrementTrend(PlanStatisticsReq planStatisticsReq);

    FriendFissionFunnel queryFunnel(PlanStatisticsReq planStatisticsReq);

    /**
     * Returns rows as String-keyed maps, like the member and contact analyses.
     */
    List<Map<String, Object>> channelAnalyzeInfo(PlanStatisticsReq planStatisticsReq);


    List<Map<String, Object>> memberAnalyzeInfo(PlanStatisticsReq planStatisticsReq);

    List<Map<String, Object>> contactAnalyzeInfo(ContactAnalyzeReq contactAnalyzeReq);

    List<ContactHelpDetailResp> contactHelpDetailList(ContactHelpDetailReq contactHelpDetailReq);

    /**
     * Returns nothing; the export goes out through the supplied HttpServletResponse.
     */
    void exportChannelAnalyzeInfo(PlanStatisticsReq planStatisticsReq, HttpServletResponse response);

    /**
     * Follows the same pattern as exportChannelAnalyzeInfo, but for the contact analysis and
     * filtered by a ContactAnalyzeReq.
     */
    void exportContactAnalyzeInfo(ContactAnalyzeReq contactAnalyzeReq, HttpServletResponse response);

}
