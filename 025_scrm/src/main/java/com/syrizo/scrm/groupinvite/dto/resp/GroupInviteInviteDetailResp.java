/*
 * Per-contact row of invite detail: the contact's identity and display fields, the sending user
 * and target room names, and three enum-backed states; Lombok @Data generates the accessors.
 */
package com.syrizo.scrm.groupinvite.dto.resp;

import com.syrizo.scrm.common.enums.EnumDto;
import lombok.Data;

@Data
public class GroupInviteInviteDetailResp {
    private Long id;
    private String contactId;
    private String customerNum;
    private String contactName;
    private String contactAvatar;
    private String contactCorpName;
    private String contactRemarkName;
    private String weworkUserName;
    private String weworkRoomName;
    /**
     * The send type and both statuses are held as EnumDto objects rather than plain strings.
     */
    private EnumDto sendTypeEnum;
    private EnumDto sendStatusEnum;
    private EnumDto joinStatusEnum;

}
