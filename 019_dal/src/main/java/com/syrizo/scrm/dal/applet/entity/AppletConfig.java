/*
 * Maps a row of applet_config, a merchant's applet setting that is stored as text in content and
 * told apart by type; @Data generates its accessors.
 */
package com.syrizo.scrm.dal.applet.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "applet_config")
public class AppletConfig {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long bizId;
    private Long createBy;
    private Date createTime;
    private Integer isDeleted;
    private String num;
    private Long updateBy;
    private Date updateTime;
    private String content;
    /**
     * AppletConfigMapper reads and updates rows by bizId and type together.
     */
    private Integer type;
}
