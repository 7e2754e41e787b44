/*
 * Serializable Lombok data holder pairing a reminder setting's string value with an integer on/off
 * switch.
 */
package com.syrizo.scrm.meeting.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class KeywordRemindConfigDto implements Serializable {

    /**
     * 提醒短语
     */
    private String configNum;
    /**
     * 开启/关闭
     */
    private Integer configSwitch;
}
