/*
 * Carries the filters and paging used to search the customers of one dynamic form, with Lombok's
 * @Data generating getters, setters, equals, hashCode and toString.
 */
package com.syrizo.scrm.dal.dynamicForm.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;

import lombok.Data;

@Data
public class QueryCustomerParams {
    private Long bizId;
    private String dynamicFormNum;
    private String name;
    private Date submitStartTime;
    private Date submitEndTime;
    private String city;
    private PageDto pageDto;
}
