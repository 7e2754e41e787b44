/*
 * Response with add-friend settings: material and channel ids, tags as id-and-name pairs, a remark
 * and a welcome message; Lombok @Data generates accessors, equals and toString.
 */
package com.syrizo.scrm.applet.dto.resp;

import cn.mirevo.ad.common.dto.IdAndNameDto;

import com.syrizo.scrm.common.service.dto.FriendWelcomeDto;

import lombok.Data;

import java.util.List;

@Data
public class AddFriendConfigResp {

    /**
     * 素材id
     */
    private String materialId;

    /**
     * 渠道id
     */
    private String channelId;

    /**
     * 标签
     */
    private List<IdAndNameDto> tagIds;

    /**
     * 备注
     */
    private String addFriendRemark;

    /**
     * 欢迎语
     */
    private FriendWelcomeDto addFriendWelcome;
}
