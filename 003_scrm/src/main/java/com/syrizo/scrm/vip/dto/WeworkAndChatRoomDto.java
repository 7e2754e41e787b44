/*
 * Serializable pair of a robot account's weworkId and a group chat id.
 */
package com.syrizo.scrm.vip.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class WeworkAndChatRoomDto implements Serializable {

    private static final long serialVersionUID = 1240343832874684578L;

    private String robotWeworkId;

    private String chatRoomId;
    
}
