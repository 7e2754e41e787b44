/*
 * Before and after tag lists as CorpTagDto, with Lombok-generated accessors and equality.
 */
package com.syrizo.scrm.follow.dto;

import com.syrizo.scrm.common.service.dto.req.followparam.CorpTagDto;

import java.util.List;

import lombok.Data;

@Data
public class CustomerTagInfo {

    private List<CorpTagDto> oldTags;
    private List<CorpTagDto> newTags;

}
