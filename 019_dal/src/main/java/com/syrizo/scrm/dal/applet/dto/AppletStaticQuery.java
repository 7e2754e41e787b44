/*
 * Holds the filters for material statistics: one material id or several, a time window, PageDto
 * paging and an Integer flag per action.
 */
package com.syrizo.scrm.dal.applet.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class AppletStaticQuery {
    private Long bizId;
    private String materialId;
    private Set<String> materialIds;
    private Date startTime;
    private Date endTime;
    private PageDto pageDto;
    private Integer isScan;
    private Integer isBrowse;
    private Integer isAddFriend;
    private Integer isIntoGroup;
    /**
     * This is a Boolean wrapper, so null is distinct from false.
     */
    private Boolean joinContactInfo;
}
