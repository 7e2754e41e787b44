/*
 * Pairs a label with its hit count. count is a boxed Integer, so it may be null.
 */
package com.syrizo.scrm.chat.check.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * 一个敏感词组或敏感行为的命中次数
 */
@Data
public class QualityCheckWordDetail implements Serializable {
    private String qualityWord;
    private Integer count;
}
