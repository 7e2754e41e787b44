/*
 * With the half-open range, substring(start, end) gives the match, and types holds each group
 * once.
 */
package com.syrizo.scrm.chat.check;

import java.util.Set;

import lombok.Data;

/**
 * 文本中命中的一个敏感词：在文本中的起止位置 [start, end)，及其所属的词组
 */
@Data
public class MatchedWord {
    private String word;
    private int start;
    private int end;
    private Set<MatchedType> types;
}
