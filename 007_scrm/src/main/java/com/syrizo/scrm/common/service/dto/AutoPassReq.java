package com.syrizo.scrm.common.service.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 修改客户二维码自动通过
 **/
@Data
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class AutoPassReq implements Serializable {

    /**
     * 业务id
     */
    private Long bizId;

    /**
     * 企业id
     */
    private String corpId;

    /**
     * 对应成员id
     */
    private List<String> weworkUserNums;

    /**
     * 二维码自动通过时间类型
     */
    private Integer autoPass;

}
