/*
 * Carries one customer row: contact details, owning and taking-over users, and allocation status,
 * with Lombok accessors.
 */
package com.syrizo.scrm.tranfer.dto.response;

import com.syrizo.common.dto.resp.IdAndNameDto;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class CustomerRespDto {

    private String weworkContactId;

    private String customerNum;

    private String avatar;

    private String name;

    private String remark;

    private List<String> remarkMobiles;

    private List<String> weworkTagNames;

    private String channelName;

    private String weworkUserId;

    private String weworkUserName;

    private Date addTime;

    private String corpName;

    private String nickname;

    private String takeoverUserId;

    private String takeoverUserName;

    private Integer status;

    /**
     * Not derived from status here; whoever fills the object must set both.
     */
    private String statusDesc;

    /**
     * Nested lists: each inner list is its own group of id-name pairs.
     */
    private List<List<IdAndNameDto>> nodes;

    private Date allocateTime;

}
