/*
 * Maps a row of applet_version, one applet version with its template id, description and extension
 * JSON; @Data generates its accessors.
 */
package com.syrizo.scrm.dal.applet.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "applet_version")
public class AppletVersion {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String appId;
    private Long bizId;
    private String corpId;
    private Long createBy;
    private Date createTime;
    /**
     * DESC is an SQL keyword, so the column name is backquoted for the generated statements.
     */
    @Column(name = "`desc`")
    private String desc;
    private String extJson;
    private String templateId;
    private String version;
}
