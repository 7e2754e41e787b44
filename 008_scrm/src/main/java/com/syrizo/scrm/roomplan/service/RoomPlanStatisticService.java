package com.syrizo.scrm.roomplan.service;

import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.roomplan.dto.ChannelStatisticDto;
import com.syrizo.scrm.roomplan.dto.MemberDetailStatisticDto;
import com.syrizo.scrm.roomplan.dto.QueryRoomMemReq;
import com.syrizo.scrm.roomplan.dto.RoomDetailStatisticDto;
import com.syrizo.scrm.roomplan.dto.RoomPlanAnalyzeDto;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Statistics for room plans, grouped as overview, per room, per channel and per member. The export
 * methods write the file to the given HttpServletResponse instead of returning data.
 */
public interface RoomPlanStatisticService {
    /**
     * 拉群总览
     * @param baseDto
     * @return
     */
    RoomPlanAnalyzeDto getAnalyze(BaseDto baseDto);

    /**
     * 拉群详情
     * @param baseDto
     * @return
     */
    List<RoomDetailStatisticDto> getRoomDetailAnalyze(BaseDto baseDto);

    /**
     * 渠道统计
     * @param baseDto
     * @return
     */
    List<ChannelStatisticDto> getChannelAnalyze(BaseDto baseDto);

    /**
     * 进群会员
     * @param memReq
     * @return
     */
    List<MemberDetailStatisticDto> getMemberAnalyze(QueryRoomMemReq memReq);

    /**
     * 拉群统计明细下载
     * @param response
     * @param baseDto
     */
    void roomDataExport(HttpServletResponse response, BaseDto baseDto);

    /**
     * 渠道数据明细导出
     * @param response
     */
    void channelDataExport(HttpServletResponse response, BaseDto baseDto);

    /**
     * 会员导出
     * @param response
     * @param memReq
     */
    void roomMemberDataExport(HttpServletResponse response, QueryRoomMemReq memReq);
}
