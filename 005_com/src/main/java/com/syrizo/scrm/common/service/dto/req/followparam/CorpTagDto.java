/*
 * Serializable tag id and name pair used in before and after tag lists.
 */
package com.syrizo.scrm.common.service.dto.req.followparam;

import lombok.Data;

import java.io.Serializable;

/**
 * 企业标签
 */
@Data
public class CorpTagDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tagId;

    private String tagName;
}
