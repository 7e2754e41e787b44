/*
 * Serializable channel description with Lombok accessors and an all-args constructor whose
 * parameters follow field order from id to payGroupKey, so reordering the fields changes that
 * constructor.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 渠道
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChannelDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String num;

    private String name;

    private String description;

    private Integer isEnabled;

    private Integer level;

    private String payGroupKey;
}
