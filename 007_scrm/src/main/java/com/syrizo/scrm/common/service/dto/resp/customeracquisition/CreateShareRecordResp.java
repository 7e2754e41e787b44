/*
 * Plain Lombok bean with four nullable fields, naming the record by both a string number and a
 * numeric id.
 */
package com.syrizo.scrm.common.service.dto.resp.customeracquisition;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * @Description 创建分享记录的响应体
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class CreateShareRecordResp implements Serializable {
    private String shareRecordNum;
    /**
     * Boxed Long, so a missing id stays null instead of 0.
     */
    private Long shareRecordId;
    private String url;
    private Long linkId;
}
