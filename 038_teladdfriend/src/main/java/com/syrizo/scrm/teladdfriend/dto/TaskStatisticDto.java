/*
 * Plain Lombok data holder for a task's phone-count totals and two percentage figures kept as
 * strings.
 */
package com.syrizo.scrm.teladdfriend.dto;

import lombok.Data;

@Data
public class TaskStatisticDto {

    private Integer totalTel;

    private Integer remainAdd;

    private Integer remainPass;

    private Integer successPass;

    private String passPercent;

    private String addPassPercent;

}
