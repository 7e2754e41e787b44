package com.syrizo.scrm.groupinvite.service;

import com.syrizo.scrm.common.dto.StrIdDto;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteInviteDetailReq;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteListReq;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteSendDetailReq;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteDetailResp;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteInviteDetailResp;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteListResp;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteSendDetailResp;

import java.util.List;

/**
 * @Description    邀群任务列表
 */
public interface GroupInviteService {

    /**
     * 群邀请任务列表
     * @param groupInviteListReq
     * @return
     */
    List<GroupInviteListResp> list(GroupInviteListReq groupInviteListReq);

    /**
     * 任务详情内容
     * @param req
     * @return
     */
    GroupInviteDetailResp detail(StrIdDto req);

    /**
     * 待邀请成员
     * @param groupInviteInviteDetailReq
     * @return
     */
    List<GroupInviteInviteDetailResp> inviteDetail(GroupInviteInviteDetailReq groupInviteInviteDetailReq);

    /**
     * 发送明细
     * @param groupInviteSendDetailReq
     * @return
     */
    List<GroupInviteSendDetailResp> sendDetail(GroupInviteSendDetailReq groupInviteSendDetailReq);
}
