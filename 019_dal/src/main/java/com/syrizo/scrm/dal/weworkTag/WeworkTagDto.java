package com.syrizo.scrm.dal.weworkTag;

import lombok.Data;

/**
 * 标签的读模型：id 为企微标签id
 */
@Data
public class WeworkTagDto {
    /**
     * The WeWork tag id, not the numeric wework_tag row key.
     */
    private String id;
    private String name;
    private Integer isSysCreate;
}
