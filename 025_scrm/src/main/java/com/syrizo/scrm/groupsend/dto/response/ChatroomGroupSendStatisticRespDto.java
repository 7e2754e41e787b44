/*
 * Counts group owners who sent or did not send, and chatrooms delivered or not; every count starts
 * at zero, so an untouched field reads 0 rather than null.
 */
package com.syrizo.scrm.groupsend.dto.response;

import lombok.Data;

@Data
public class ChatroomGroupSendStatisticRespDto {

    /**
     * 发送消息的群主个数
     */
    private Integer sendOwnerCount = 0;

    /**
     * 未发送消息的群主个数
     */
    private Integer notSendOwnerCount = 0;

    /**
     * 实际投递到群的个数
     */
    private Integer deliveredChatroomCount = 0;

    /**
     * 未实际投递到群的个数
     */
    private Integer notDeliveredChatroomCount = 0;
}
