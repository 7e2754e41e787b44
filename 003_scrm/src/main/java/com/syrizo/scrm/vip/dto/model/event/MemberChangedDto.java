/*
 * Lombok bean pairing a chat-room ID with its boxed, nullable member count.
 */
package com.syrizo.scrm.vip.dto.model.event;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class MemberChangedDto {
    private String chatRoomId;
    private Integer memberCount;
}
