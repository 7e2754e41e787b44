/*
 * Pairs a reach count with its reach rate, both Integers.
 */
package com.syrizo.scrm.friendfission.dto;

import lombok.Data;

/**
 * @Description: 达到人数和达到比例
 */
@Data
public class ReachCountRate {
    private Integer reachCount;
    private Integer reachRate;
}
