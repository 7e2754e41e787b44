/*
 * Gathers a meeting's statistics: the vipStudent count, payment counts by outcome, group-send task
 * counts with their progress and detail object, and the vois progress and counts by state.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.syrizo.scrm.groupsend.dto.response.MsgGroupSendTaskProcessRespDto;
import lombok.Data;

@Data
public class MeetingStatisticsVo {
    
    private Integer vipStudentCount;
    
    private Integer successPayCount;
    
    private Integer failPayCount;
    
    private Integer unPayCount;
    
    private Integer allGroupSendTaskCount;
    
    /**
     * Progress fields are Double while counts are boxed Integer, so any field left unset stays
     * null rather than zero.
     */
    private Double groupSendProcess;
    
    private Integer waitGroupSendCount;

    private Integer hadGroupSendCount;

    private Integer failGroupSendCount;
    
    private MsgGroupSendTaskProcessRespDto groupSendDto;
    
    private Double voisProgress;
    
    private Integer successVoisCount;
    
    private Integer notSupportVoisCount;
    
    private Integer startVoisCount;
    
    private Integer nobodyVoisCount;
    
    private Integer notSendVoisCount;
}
