package com.syrizo.scrm.common.service.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 添加单个客户二维码
 **/
@Data
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class AddQrcodeDto implements Serializable {

    /**
     * 业务id
     */
    private Long bizId;

    /**
     * 企业id
     */
    private String corpId;

    /**
     * 二维码配置
     */
    private List<QrConfigDto> qrConfigs;

    /**
     * 二维码自动通过时间类型
     */
    private Integer autoPass;

}
