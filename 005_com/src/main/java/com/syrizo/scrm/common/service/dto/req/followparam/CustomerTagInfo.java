/*
 * Serializable before and after lists of CorpTagDto; comparing them shows which tags were added
 * and removed.
 */
package com.syrizo.scrm.common.service.dto.req.followparam;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 客户标签变更前后
 */
@Data
public class CustomerTagInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<CorpTagDto> oldTags;

    private List<CorpTagDto> newTags;
}
