/*
 * Adds a customer query string to the plan statistics request; validate runs only the parent's
 * checks, none on contactQuery.
 */
package com.syrizo.scrm.friendfission.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
public class ContactAnalyzeReq extends PlanStatisticsReq{

    /**客户查询参数*/
    private String contactQuery;


    @Override
    public void validate() {
        super.validate();
    }
}
