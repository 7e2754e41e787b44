/*
 * Response form of a quality-check word rule: a sensitive word, its quality keywords, and a
 * visibility mode with both the ids and the details of the nodes it covers.
 */
package com.syrizo.scrm.chat.check.dto.resp;

import java.util.List;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class QualityCheckWordRespDto {

    private String id;
    /**
     * 敏感词
     */
    private String sensitiveWord;
    /**
     * 品质词
     */
    private List<String> keyWords;
    /**
     * 可见机制
     */
    private Integer visibleType;
    /**
     * 可见节点id
     */
    private List<Long> nodeIds;
    /**
     * 可见节点
     */
    private List<QualityCheckNodeDetail> nodes;
}
