/*
 * Entity for vip_wework_file, one reported file keyed by uniqueId, with its name, URL, content
 * type, video cover and transcoded URL.
 */
package com.syrizo.scrm.dal.vip.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * VIP 上报的文件
 */
@Table(name = "vip_wework_file")
@Getter
@Setter
public class VipWeworkFile {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String uniqueId;

    private String fileName;

    private String fileUrl;

    /**
     * Integer code.
     */
    private Integer contentType;

    private String videoCover;

    private String transcodeFileUrl;
}
