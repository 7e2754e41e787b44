/*
 * Holds shared order-notification constants, two string prefixes and a millisecond start value;
 * the private constructor keeps the class from being instantiated.
 */
package com.syrizo.scrm.common.constant;

/**
 *<p>Description:订单通知常量类</p> 
 */
public class OrderNotifyConstant {

    /**
     * 每个公司已经设置的超时提醒限制
     */
    public static final String OVERTIME_LIMIT_PREFIX = "OVERTIME_LIMIT_PREFIX_";

    /**
     * 超过时效的订单
     */
    public static final String OVERTIME_ORDER = "OVERTIME_ORDER_";
    /**
     * 人工超时提醒开始计算超时的时间(毫秒)
     */
    public static final Long START_SCORE = 1651741962000L;

    private OrderNotifyConstant(){}
}
