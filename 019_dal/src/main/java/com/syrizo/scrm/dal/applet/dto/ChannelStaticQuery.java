/*
 * Holds the same filters as AppletStaticQuery but is narrowed to a list of channel ids for one
 * material; @Data generates its accessors.
 */
package com.syrizo.scrm.dal.applet.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class ChannelStaticQuery {
    private Long bizId;
    private List<String> channelIdList;
    private Date endTime;
    private Integer isAddFriend;
    private Integer isBrowse;
    private Integer isIntoGroup;
    private Integer isScan;
    /**
     * This is a Boolean wrapper, so null is distinct from false.
     */
    private Boolean joinContactInfo;
    private String materialId;
    private PageDto pageDto;
    private Date startTime;
}
