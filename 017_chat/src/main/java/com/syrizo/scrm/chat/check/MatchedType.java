/*
 * One sensitive-word group, by group id, that a matched word belongs to.
 */
package com.syrizo.scrm.chat.check;

import lombok.Data;

/**
 * 命中词所属的一个敏感词组
 */
@Data
public class MatchedType {
    private Long groupId;
}
