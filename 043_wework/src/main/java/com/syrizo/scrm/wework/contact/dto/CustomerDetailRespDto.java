/*
 * Adds a channel name and an area object to the fields inherited from CustomerDetailResp.
 */
package com.syrizo.scrm.wework.contact.dto;

import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;

import lombok.Data;

@Data
public class CustomerDetailRespDto extends CustomerDetailResp {

    private String channelName;

    private CustomerAreaRespDto areaDto;
}
