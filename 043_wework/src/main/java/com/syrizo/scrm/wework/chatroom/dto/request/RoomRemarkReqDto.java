package com.syrizo.scrm.wework.chatroom.dto.request;

import lombok.Data;

/**
 * 群备注下拉请求对象
 */
@Data
public class RoomRemarkReqDto {

    /**
     * 备注名搜索，为空时返回全部
     */
    private String name;
}
