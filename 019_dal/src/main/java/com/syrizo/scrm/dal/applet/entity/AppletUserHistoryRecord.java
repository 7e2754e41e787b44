/*
 * Maps a row of applet_user_history_record, one visit by an applet user (openId) to a material,
 * keeping the material's num and title along with the visit type and time.
 */
package com.syrizo.scrm.dal.applet.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "applet_user_history_record")
public class AppletUserHistoryRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String appId;
    private Long bizId;
    private Date createTime;
    private Integer isDeleted;
    private String materialNum;
    private String materialTitle;
    private String num;
    private String openId;
    private Integer type;
    private Date visiteTime;
}
