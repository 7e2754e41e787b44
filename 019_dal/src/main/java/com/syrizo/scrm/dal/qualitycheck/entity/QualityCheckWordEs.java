/*
 * A plain data pair of the word group id and the matched word, used as an element of
 * QualityCheckLogEs.words.
 */
package com.syrizo.scrm.dal.qualitycheck.entity;

import lombok.Data;

/**
 * 质检记录中命中的一个敏感词及其词组
 */
@Data
public class QualityCheckWordEs {
    private Long triggerGroupId;
    private String triggerWord;
}
