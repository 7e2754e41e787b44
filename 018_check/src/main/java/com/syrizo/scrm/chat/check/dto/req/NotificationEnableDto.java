package com.syrizo.scrm.chat.check.dto.req;

import java.io.Serializable;

import lombok.Data;

/**
 * 开启或关闭质检通知
 */
@Data
public class NotificationEnableDto implements Serializable {
    /**
     * 通知编号
     */
    private String id;
    /**
     * 是否开启
     */
    private Integer isEnabled;
}
