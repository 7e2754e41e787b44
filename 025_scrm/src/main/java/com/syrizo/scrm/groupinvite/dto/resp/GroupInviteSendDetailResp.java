package com.syrizo.scrm.groupinvite.dto.resp;

import com.syrizo.scrm.common.enums.EnumDto;
import com.syrizo.scrm.groupsend.dto.response.MsgGroupSendTaskProcessRespDto;

import lombok.Data;

/**
 * @Description    邀群任务发送明细
 */
@Data
public class GroupInviteSendDetailResp {

    /**
     * 群发成员详情表id
     */
    private Long id;

    /**
     * 成员企业微信ID
     */
    private String weworkUserId;

    /**
     * 成员企业微信名称
     */
    private String weworkUserName;

    /**
     * 成员企业微信头像
     */
    private String weworkUserAvatar;

    /**
     * 成员自建应用可见状态
     */
    private Integer isAgentAuth;

    /**
     * 群ID
     */
    private String weworkRoomId;

    /**
     * 群名称
     */
    private String weworkRoomName;

    /**
     * 成功拉群人数
     */
    private Integer joinCount;
    
    /**
     * 发送状态
     */
    private EnumDto sendStatusEnum;

    /**
     * 发送进度
     */
    private MsgGroupSendTaskProcessRespDto processDto;
}
