/*
 * Plain data holder for one customer update entry returned to callers; Lombok's @Data generates
 * its getters, setters, equals, hashCode and toString from the fields below.
 */
package com.syrizo.scrm.customerupdate.dto.resp;

import com.syrizo.scrm.common.dto.IdName;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class CustomerUpdateResp {

    private String id;

    private String name;

    /**
     * These counts and flags are boxed Integer, so each stays null until set rather than
     * defaulting to zero.
     */
    private Integer importCount;

    private Integer successCount;

    private String creatorName;

    private Date createTime;

    private Integer isCanImportAgain;

    private Integer isCanDownload;

    private String channelId;

    private String channelName;

    private String productLineId;

    private String productLineName;

    private List<IdName<String>> tags;

    private Integer tagHandleWay;

    private Integer remarkNameHandleWay;

    private Integer inputType;

}
