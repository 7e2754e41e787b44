/*
 * Holds the filters and paging for a send listing within one corporation at a given send time.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class SendListReq {

    /**
     * 企微用户编号
     */
    private String weworkUserNum;

    /**
     * 企业id
     */
    private String corpId;

    /**
     * 发送时间
     */
    private Date sendTime;

    /**
     * 发送状态
     * @see com.syrizo.scrm.common.enums.SendStatus
     */
    private Integer sendStatus;

    /**
     * 分页参数
     */
    private PageDto pageDto;

    /**
     * Only corpId and sendTime are required, while weworkUserNum, sendStatus and pageDto pass
     * through unchecked. A whitespace-only corpId fails because isNotBlank treats it as blank.
     */
    public void validate () {
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId is null or empty");
        Preconditions.checkArgument(sendTime != null, "sendTime is null");
    }
}
