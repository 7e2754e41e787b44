/*
 * The six-argument constructor fills the num-and-bizId form. It leaves id and bjyJson null, and
 * those are set separately when writing back by id.
 */
package com.syrizo.scrm.dal.meeting.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 会议配置的修改内容：按 num + bizId 修改，或按 id 回写 bjyJson
 */
@Data
@NoArgsConstructor
public class MeetingSettingInfo {
    private Long id;

    private String num;

    private Long bizId;

    private String dominSite;

    private String bjyId;

    private String bjyKey;

    private String bjyJson;

    private Long updateBy;

    /**
     * The key fields num and bizId come last, after updateBy. Several parameters are String, so a
     * swapped argument still compiles.
     */
    public MeetingSettingInfo(String dominSite, String bjyId, String bjyKey, Long updateBy, String num, Long bizId) {
        this.dominSite = dominSite;
        this.bjyId = bjyId;
        this.bjyKey = bjyKey;
        this.updateBy = updateBy;
        this.num = num;
        this.bizId = bizId;
    }
}
