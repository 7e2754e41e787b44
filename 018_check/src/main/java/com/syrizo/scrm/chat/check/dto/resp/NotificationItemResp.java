/*
 * Response item describing one notification rule: title, sender type and scope, the organisations
 * and employees covered, the words and behaviors checked, who gets notified, plus enable flag,
 * notify type and wait time; Lombok @Data supplies the accessors.
 */
package com.syrizo.scrm.chat.check.dto.resp;

import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;

import java.util.List;

import lombok.Data;

@Data
public class NotificationItemResp {

    private String id;

    private String title;

    private Integer senderType;

    private Integer scope;

    private List<StrIdAndNameDto> orgs;

    private List<WeworkUserDto> weworkUsers;

    private List<QualityCheckWordRespDto> checkWords;

    private List<StrIdAndNameDto> checkBehaviors;

    private Integer unreplyNotify; // 是否有未回复通知

    private List<WeworkUserDto> charge; // 所属顾问通知

    private List<WeworkUserDto> departMaster; // 部门负责人

    private Integer notifyWeworkUser;

    private Integer isEnabled;

    private Integer notifyType;

    private Integer waitTime;
}
