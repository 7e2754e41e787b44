/*
 * Holds the outcome of a sensitive-word match: the business or corp it was checked for, and each
 * matched word with its position and groups. Lombok generates the accessors. Each constructor sets
 * only one of bizId and corpId.
 */
package com.syrizo.scrm.chat.check;

import java.util.List;

import lombok.Data;

/**
 * 类描述：匹配的敏感词结果
 */
@Data
public class MatchedResult {
    /**
     * bizId
     */
    private Long bizId;
    /**
     * corpId
     */
    private String corpId;
    /**
     * 匹配到的敏感词列表
     */
    private List<MatchedWord> matchedWordList;

    public MatchedResult(){}
    public MatchedResult(String corpId, List<MatchedWord> matchedWordList) {
        this.corpId = corpId;
        this.matchedWordList = matchedWordList;
    }

    public MatchedResult(Long bizId, List<MatchedWord> matchedWordList) {
        this.bizId= bizId;
        this.matchedWordList = matchedWordList;
    }
}
