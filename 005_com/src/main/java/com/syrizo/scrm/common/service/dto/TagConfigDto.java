/*
 * Serializable link from one state to the tag ids to apply; nothing is validated, so state may be
 * blank.
 */
package com.syrizo.scrm.common.service.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 按二维码state设置的标签
 */
@Data
public class TagConfigDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String state;

    private List<String> tagIds;
}
