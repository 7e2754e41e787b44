/*
 * Carries the search filters for contact logs, including an add-time window bounded by
 * addTimeBegin and addTimeEnd, and Lombok generates the accessors.
 */
package com.syrizo.scrm.dal.contactAnalyse.dto;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class SearchContactLogParam {

    private String corpId;

    private String planNum;

    private Integer marketType;

    private Date addTimeBegin;

    private Date addTimeEnd;

    private List<String> groupIds;

    private Integer onlyVip;
}
