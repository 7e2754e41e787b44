/*
 * A quick tag group with its creation time and tags, reusing the request-side QuickTagDto for each
 * tag.
 */
package com.syrizo.scrm.reply.dto.response;

import com.syrizo.scrm.reply.dto.request.QuickTagDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class QuickTagRespDto {
    private String id;
    private String groupName;
    private Date createTime;
    private List<QuickTagDto> tags;
}
