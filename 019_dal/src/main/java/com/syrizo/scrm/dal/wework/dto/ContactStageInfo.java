/*
 * A value holder describing one customer stage, built either empty or with id, name, value and
 * type in that order.
 */
package com.syrizo.scrm.dal.wework.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个客户阶段的 id、名称、值与类型，供页面展示所选阶段
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContactStageInfo {
    private Long id;

    private String stageName;

    /**
     * stageValue is a separate String from stageName, so display text and stored value can differ.
     */
    private String stageValue;

    /** 阶段类型：1 跟进中，2 已结束 */
    private Integer type;
}
