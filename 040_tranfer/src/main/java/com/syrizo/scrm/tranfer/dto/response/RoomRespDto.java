/*
 * Response record for one group chat: owner, member counts, build time, status code with its
 * display text, takeover user and allocation time; Lombok @Data generates accessors, equals,
 * hashCode and toString.
 */
package com.syrizo.scrm.tranfer.dto.response;

import com.syrizo.common.dto.resp.IdAndNameDto;
import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * <p> 群
 */
@Data
public class RoomRespDto {

    private String roomId;
    private String name;
    private String owner;
    private String ownerName;
    private Integer memberCount;
    private Integer joinRoomCount;
    private Integer quitRoomCount;
    private Date buildRoomTime;
    private Integer status;
    private String statusStr;
    private String takeoverUserId;
    private String takeoverUserName;
    /**
     * Nested list whose inner lists each hold a sequence of id and name pairs.
     */
    private List<List<IdAndNameDto>> nodes;
    private Date allocateTime;

}
