/*
 * Serializable pair of a state and a remark, with a check that the state is present.
 */
package com.syrizo.scrm.common.service.dto;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 按二维码state设置的加好友备注
 */
@Data
public class AddFriendRemarkConfigDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String state;

    private String remark;

    /**
     * Throws IllegalArgumentException when state is null, empty or only whitespace; remark is not
     * checked and may be null.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(state), "state不能为空");
    }
}
