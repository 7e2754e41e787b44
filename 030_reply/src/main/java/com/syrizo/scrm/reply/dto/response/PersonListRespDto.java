package com.syrizo.scrm.reply.dto.response;

import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;

import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * A member's own quick reply; count is how often it was used.
 */
@Data
public class PersonListRespDto {
    private String num;
    private Long groupId;
    private String title;
    private List<UniformMsgDto> contentList;
    /**
     * keywords is a Set here, while requests send a List that is checked for duplicates.
     */
    private Set<String> keywords;
    private Integer count;
    private Date lastTime;
    private Integer isTop;
}
