/*
 * Request to add spread codes for one material across a list of channel-staff entries.
 */
package com.syrizo.scrm.material.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class SpreadCodeAddReq {

    private String materialId;

    private List<ChannelStaffDto> channelStaffDtos;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(materialId), "资料id不能为空");
        // Only checks that the list is non-empty. The entries are not checked here, since
        // ChannelStaffDto.validateParams needs a qrcode config this request lacks.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(channelStaffDtos), "渠道员工信息不能为空");
    }
}
