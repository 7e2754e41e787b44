/*
 * Reports an allocation's outcome as success and failure counts, plus one failure message each,
 * for customers and for rooms.
 */
package com.syrizo.scrm.tranfer.dto.response;

import lombok.Data;

@Data
public class AllocateResultRespDto {

    /**
     * 客户成功数
     */
    private Integer contactSuccessCount;

    /**
     * 客户失败数
     */
    private Integer contactFailCount;

    private String contactFailMsg;

    /**
     * 群成功数
     */
    private Integer roomSuccessCount;

    /**
     * 群失败数
     */
    private Integer roomFailCount;

    private String roomFailMsg;

}
