/*
 * Lombok @Data response bean with no logic, bundling one contact record with lists of linked apps,
 * rooms and serving users.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.syrizo.scrm.dal.wework.dto.WeworkRoomDto;
import lombok.Data;

import java.util.List;

/**
 * 客户关联信息响应
 */
@Data
public class ContactAssociateRespDto {

    /** 客户信息联系记录 */
    private WeworkContactRespDto contactRespDto;

    /** 关联公众号信息 */
    private List<WeworkAppRespDto> officials;

    /** 关联小程序信息 */
    private List<WeworkAppRespDto> minis;

    /** 关联的群信息 */
    private List<WeworkRoomDto> weworkRooms;

    /** 服务该联系人的企业微信主体 */
    private List<WeworkUserDto> weworkUsers;

    /**
     * Held as plain strings, unlike the DTO-typed lists above.
     */
    private List<String> unionIds;
}
