/*
 * Declares plan operations: create, modify, detail, list and enable, plus sidebar queries and
 * billboard generation. The same FissionPlanDto type flows in through add and mod and back out of
 * detail. add returns the new plan id as a String, not the Long used elsewhere, for example by
 * checkUpdatePlanStatus.
 */
package com.syrizo.scrm.friendfission.service;

import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.dal.marketing.dto.FissionListDto;
import com.syrizo.scrm.dal.marketing.dto.FissionListRes;
import com.syrizo.scrm.friendfission.dto.BillboardResultDto;
import com.syrizo.scrm.friendfission.dto.CreateBillboardReqDto;
import com.syrizo.scrm.friendfission.dto.EnableRes;
import com.syrizo.scrm.friendfission.dto.EnableSendFissionDto;
import com.syrizo.scrm.friendfission.dto.FissionPlanDto;
import com.syrizo.scrm.friendfission.dto.FriendFissionSidebarListReqDto;
import com.syrizo.scrm.friendfission.dto.SidebarBillboardReqDto;
import com.syrizo.scrm.friendfission.dto.SidebarMsgReqDto;
import com.syrizo.scrm.friendfission.dto.resp.FriendFissionSidebarListRespDto;
import com.syrizo.scrm.friendfission.dto.resp.SidebarBillboardRespDto;
import com.syrizo.scrm.friendfission.dto.resp.SidebarMsgRespDto;

import java.util.List;

public interface FissionPlanService {

    /**
     * 添加裂变计划
     * @param fissionPlanDto
     * @return 裂变计划id
     */
    String add(FissionPlanDto fissionPlanDto);


    /**
     * Takes the same DTO type as add but returns nothing.
     */
    void mod(FissionPlanDto fissionPlanDto);

    /**
     * 获取计划详情
     * @param baseDto
     */
    FissionPlanDto detail(BaseDto baseDto);

    /**
     * Returns plan rows as FissionListDto items for the given filter.
     */
    List<FissionListDto> list(FissionListRes baseDto);

    /**
     * Returns nothing, so a caller sees only success or an exception.
     */
    void enable(EnableRes baseDto);

    List<EnableSendFissionDto> enableSendList(BaseDto baseDto);

    /**
     * The only method here keyed by a bare Long id rather than a request DTO.
     */
    void checkUpdatePlanStatus(Long customerPlanId);

    /**
     * The sidebar queries below each take their own request DTO and return a matching response
     * DTO.
     */
    List<FriendFissionSidebarListRespDto> sidebarList(FriendFissionSidebarListReqDto reqDto);

    SidebarMsgRespDto sidebarMsgs(SidebarMsgReqDto reqDto);

    /**
     * The result pairs a media id with a billboard URL.
     */
    SidebarBillboardRespDto sidebarBillboard(SidebarBillboardReqDto reqDto);

    /**
     * 生成海报
     * @param reqDto
     */
    BillboardResultDto createBillboard(CreateBillboardReqDto reqDto);
}
