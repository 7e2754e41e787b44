/*
 * Carries one employee's group chat statistics. Each counter, including the red packet amount,
 * defaults to zero, so unfilled fields read as zero rather than null.
 */
package com.syrizo.scrm.wework.insight.dto;

import lombok.Data;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Lombok supplies getters, setters, equals, hashCode and toString.
 */
@Data
public class ChatRoomStatisticData {

    /**
     * Has no default, so it stays null until set.
     */
    private String weworkUserName;

    /**
     * 总群数
     */
    private Integer total = NumberUtils.INTEGER_ZERO;

    /**
     * 净增加群
     */
    private Integer newCount = NumberUtils.INTEGER_ZERO;

    /**
     * 有发言的群个数
     */
    private Integer hasMsgCount = NumberUtils.INTEGER_ZERO;

    /**
     * 群总人数
     */
    private Integer memberTotal = NumberUtils.INTEGER_ZERO;

    /**
     * 净增加群成员
     */
    private Integer newMemberCount = NumberUtils.INTEGER_ZERO;

    /**
     * 有发言的群成员总人数
     */
    private Integer memberHasMsgCount = NumberUtils.INTEGER_ZERO;

    /**
     * 消息总数
     */
    private Integer msgTotal = NumberUtils.INTEGER_ZERO;

    /**
     * 红包数
     */
    private Integer redPacketCount = NumberUtils.INTEGER_ZERO;

    /**
     * 红包总金额
     */
    private Float redPacketTotalAmount = NumberUtils.FLOAT_ZERO;


}
