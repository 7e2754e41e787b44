package com.syrizo.scrm.dal.weworkTag.dto;

import lombok.Data;

/**
 * 标签组参数中的一个标签：id 为空表示新增，isDeleted 为 1 表示删除
 */
@Data
public class WeworkTagParams {
    private String id;
    private String name;
    /**
     * An Integer, so it can be absent; only 1 marks deletion.
     */
    private Integer isDeleted;
}
