package com.syrizo.scrm.common.service.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 课程包子课dto
 **/
@Data
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class ClassPackItemDto implements Serializable {

    /**
     * 课程包下属课程id
     */
    private Long id;

    /**
     * 子课名称
     */
    private String subName;

    /**
     * 课时
     */
    private Integer classHours;
}
