package com.syrizo.scrm.reply.dto.response;

import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;

import java.util.List;

import lombok.Data;

/**
 * A corp quick reply; id is its num, isFavorite 1 when the member saved it as a private reply.
 */
@Data
public class ReplyListRespDto {
    private String id;
    private String groupId;
    private String title;
    private List<UniformMsgDto> contentList;
    /**
     * This is a list here, while the stored document keeps a single keyword string.
     */
    private List<String> keywords;
    private String creatorName;
    private Integer isFavorite;
}
