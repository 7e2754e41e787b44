/*
 * A serializable channel reference holding its string id and display name.
 */
package com.syrizo.scrm.common.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 渠道：编号（id）和名称
 */
@Data
public class ChannelDto implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 渠道编号 */
    private String id;

    private String name;
}
