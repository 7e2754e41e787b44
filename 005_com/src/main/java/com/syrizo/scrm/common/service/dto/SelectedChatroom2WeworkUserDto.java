package com.syrizo.scrm.common.service.dto;

import lombok.Data;

/**
 * @description: 分配到某群且在某群的员工
 **/
@Data
public class SelectedChatroom2WeworkUserDto {

    /**
     * 群id
     */
    private String chatroomId;

    /**
     * 群 digitID
     */
    private String chatroomDigitId;

    /**
     * 群名称
     */
    private String chatroomName;

    /**
     * 群头像
     */
    private String chatroomAvatar;

    /**
     * 员工编号
     */
    private String weworkNum;

    /**
     * 员工 digitID
     */
    private String weworkUserDigitId;

    /**
     * 员工名称
     */
    private String weworkName;

    /**
     * 员工别名
     */
    private String weworkAlias;

    /**
     * 员工头像
     */
    private String weworkAvatar;
}
