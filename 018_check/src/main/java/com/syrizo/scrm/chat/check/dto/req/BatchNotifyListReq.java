/*
 * Request holding a company ID, a batch number and paging data. validate throws
 * IllegalArgumentException when either string is null, empty or whitespace only, and it leaves
 * pageDto unchecked.
 */
package com.syrizo.scrm.chat.check.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class BatchNotifyListReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 企业ID
     */
    private String corpId;

    /**
     * 批次号
     */
    private String batchNo;

    /**
     * 分页信息DTO
     */
    private PageDto pageDto;

    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(batchNo), "批次号 不能为空");
    }

}
