package com.syrizo.scrm.follow.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 附件：地址及名称
 */
@Data
public class UrlAndNameDto implements Serializable {
    /**
     * Left at 1 so serialized instances stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String url;
    private String name;
}
