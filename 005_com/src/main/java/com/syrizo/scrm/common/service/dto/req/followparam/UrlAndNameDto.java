/*
 * Serializable attachment name and URL, the element type of FollowInfo.attachments.
 */
package com.syrizo.scrm.common.service.dto.req.followparam;

import lombok.Data;

import java.io.Serializable;

/**
 * 附件
 */
@Data
public class UrlAndNameDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String url;
}
