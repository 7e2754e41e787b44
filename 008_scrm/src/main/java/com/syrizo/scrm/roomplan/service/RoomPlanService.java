/*
 * Declares the group-join plan workflow: creating and editing plans from one request type,
 * enabling or disabling them, and listing and loading their details for management. For the client
 * side, it resolves a room code to its plan info or to the group that code points to.
 */
package com.syrizo.scrm.roomplan.service;

import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.dal.marketing.dto.RoomPlanChannelResp;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.roomplan.dto.client.ClientGroupParam;
import com.syrizo.scrm.roomplan.dto.client.RoomCodeInfo;
import com.syrizo.scrm.roomplan.dto.client.RoomPlanInfo;
import com.syrizo.scrm.roomplan.dto.req.RoomBaseReqDto;
import com.syrizo.scrm.roomplan.dto.req.RoomEnableReqDto;
import com.syrizo.scrm.roomplan.dto.req.RoomPlanInfoReqDto;
import com.syrizo.scrm.roomplan.dto.req.RoomPlanReqDto;
import com.syrizo.scrm.roomplan.dto.resp.RoomPlanInfoResp;

import java.util.List;

/**
 * roomPlanDetail returns the same RoomPlanReqDto type that addRoomPlan and editRoomPlan accept, so
 * a loaded detail has the shape of an edit request.
 */
public interface RoomPlanService {
    /**
     * 新建拉群活动
     * @param roomPlanReqDto
     */
    void addRoomPlan(RoomPlanReqDto roomPlanReqDto);

    /**
     * 编辑拉群活动
     * @param roomPlanReqDto
     */
    void editRoomPlan(RoomPlanReqDto roomPlanReqDto);

    /**
     * 获取拉群活动信息
     * @param clientParamsDto
     * @param roomCode
     * @return
     */
    RoomPlanInfo getPlanInfo(ClientParamsDto clientParamsDto,String roomCode);

    /**
     * 获取拉群码所在群组信息
     * @param clientGroupParam
     * @param roomCode
     * @return
     */
    RoomCodeInfo getPlanRoomCodeInfo(ClientGroupParam clientGroupParam, String roomCode);

    /**
     * 获取入群活动列表
     * @param roomPlanInfoReqDto
     * @return
     */
    List<RoomPlanInfoResp> getRoomPlanInfoList(RoomPlanInfoReqDto roomPlanInfoReqDto);

    /**
     * 启用停用拉群活动
     * @param roomEnableReqDto
     */
    void enableRoomPlan(RoomEnableReqDto roomEnableReqDto);

    /**
     * 拉群详情
     * @param roomBaseReqDto
     * @return
     */
    RoomPlanReqDto roomPlanDetail(RoomBaseReqDto roomBaseReqDto);

    /**
     * Returns the default channel list for plans within the BaseDto scope, as RoomPlanChannelResp
     * records rather than the RoomPlanChannelDto used by the channel service.
     */
    List<RoomPlanChannelResp> getRoomPlanDefaultChannelList(BaseDto baseDto);
}
