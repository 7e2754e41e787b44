/*
 * Carries one quality behavior's id, description, check status and check value, with Lombok
 * generating accessors and toString.
 */
package com.syrizo.scrm.chat.check.dto.resp;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class QualityBehaviorRespDto {

    private String id;

    /**
     * 品质行为描述
     */
    private String checkDesc;

    /**
     * 检测状态
     */
    private Integer checkStatus;

    /**
     * 检测数值
     */
    private Integer checkValue;
}
