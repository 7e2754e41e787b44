/*
 * Describes one group member, with the member's own fields, then the room and owner they belong
 * to. Lombok's @Data generates the accessors.
 */
package com.syrizo.scrm.roomplan.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.syrizo.common.annotation.FieldDesc;
import lombok.Data;

import java.util.Date;

@Data
public class MemberDetailStatisticDto {

    private String memberId;

    private String avatar;

    @FieldDesc(desc = "群成员")
    private String nickName;

    private String corpName;

    private String customerNum;

    /**
     * Integer flag.
     */
    private Integer isCustomer;

    /**
     * Integer flag; Jackson serializes it, while the label-carrying text form below is ignored.
     */
    private Integer isAtRoom;

    @JsonIgnore
    @FieldDesc(desc = "是否在群")
    private String isAtRoomDesc;

    @FieldDesc(desc = "入群时间", dateFormat = "yyyy-MM-dd HH:mm:ss")
    private Date enterTime;

    private String roomId;

    private String roomAvatar;

    @FieldDesc(desc = "群主")
    private String ownerNickName;

    @FieldDesc(desc = "所属群")
    private String roomName;

    private String ownerId;

    private String ownerAvatar;
}
