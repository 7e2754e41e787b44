/*
 * Serializable welcome text plus an untyped attachment list, with Lombok-generated accessors,
 * equals and hashCode.
 */
package com.syrizo.scrm.common.service.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 加好友欢迎语
 */
@Data
public class FriendWelcomeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 欢迎语内容 */
    private String text;

    /** 欢迎语附件 */
    private List<Object> attachments;
}
