/*
 * Holds one WeWork message as a serializable payload; Lombok supplies a builder, both
 * constructors, accessors, and equality over all five fields.
 */
package com.syrizo.scrm.vip.dto.kafka;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 企业微信消息对象
 */
@Builder
@Getter @Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class WeworkCommonMsg implements Serializable {

    /**
     * A fixed id keeps serialized copies readable across compatible class changes.
     */
    private static final long serialVersionUID = -1851114292573115329L;

    //发消息的子系统代号
    private String subSystem;
    //实例初始化时间
    private long timestamp;
    //消息类型
    private int msgType;
    //消息id
    private String key;
    //消息内容
    private String content;


}
