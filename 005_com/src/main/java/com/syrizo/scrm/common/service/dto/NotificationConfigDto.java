/*
 * Serializable order-notification setting for one merchant, with a check that the notification
 * type is known.
 */
package com.syrizo.scrm.common.service.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.OrderNotifyType;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 订单通知配置
 */
@Data
@NoArgsConstructor
public class NotificationConfigDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long bizId;

    /** 是否开启 1:开启 0:关闭 */
    private Integer open;

    /** 通知类型 OrderNotifyType */
    private Integer type;

    /** 通知对象 OrderNotifyTargetType, 按位组合 */
    private Integer targetType;

    /** 指定员工编号, 逗号分隔 */
    private String targets;

    /** 指定员工名称, 逗号分隔 */
    private String targetNames;

    /** 未支付通知延迟, 分钟 */
    private Integer delay;

    /**
     * Sets bizId, open and type only; targetType, targets, targetNames and delay stay null.
     */
    public NotificationConfigDto(Long bizId, Integer open, Integer type) {
        this.bizId = bizId;
        this.open = open;
        this.type = type;
    }

    /**
     * Rejects any type that OrderNotifyType.contain does not accept; open, targetType, targets and
     * delay are not checked.
     */
    public void validate() {
        Preconditions.checkArgument(OrderNotifyType.contain(type), "通知类型不合法");
    }
}
