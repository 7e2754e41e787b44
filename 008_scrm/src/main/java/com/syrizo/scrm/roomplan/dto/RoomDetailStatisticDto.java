/*
 * Holds one room's statistics: its name and avatar, owner details, and member, joined and left
 * counts. Lombok generates the accessors.
 */
package com.syrizo.scrm.roomplan.dto;

import com.syrizo.common.annotation.FieldDesc;
import lombok.Data;

@Data
public class RoomDetailStatisticDto {

    private String roomId;

    @FieldDesc(desc = "群名称")
    private String roomName;

    private String roomAvatar;

    private String ownerId;

    /**
     * Holds the owner's nickname, labelled as owner.
     */
    @FieldDesc(desc = "群主")
    private String nickName;

    private String ownerAvatar;

    @FieldDesc(desc = "群人数")
    private Integer memberCount;

    @FieldDesc(desc = "入群人数")
    private Integer inCount;

    @FieldDesc(desc = "退群人数")
    private Integer outCount;
}
