/*
 * Lombok @Data carrier for a channel's region, QR code string, error message, member list and
 * Integer auto-pass value.
 */
package com.syrizo.scrm.regionplan.dto;

import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;

import java.util.List;

import lombok.Data;

/**
 * <p>
 *  分区二维码
 * </p>
 *
 */
@Data
public class RegionQrcodeDto {

    private String channelName;
    private String region;
    private String qrcode;
    private String errorMsg;
    private List<WeworkUserDto> weworkUserList;

    private Integer autoPass;

}
