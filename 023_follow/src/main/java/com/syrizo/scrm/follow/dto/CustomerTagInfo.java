package com.syrizo.scrm.follow.dto;

import java.util.List;

import lombok.Data;

/**
 * Tag lists taken before and after a change.
 */
@Data
public class CustomerTagInfo {

    private List<CorpTagDto> oldTags;
    private List<CorpTagDto> newTags;

}
