/*
 * Carries paged quality-check filters on sender, status, groups, behaviours, users, departments,
 * contact and time; validate() throws IllegalArgumentException on the first failed check.
 */
package com.syrizo.scrm.chat.check.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.DateUtil;
import lombok.Data;

import java.util.Date;
import java.util.List;
import java.util.Objects;

@Data
public class QualityCheckReqDto {
    private Integer senderType;
    private Integer sendStatus;
    private List<String> qualityGroupIds;
    private List<Integer> behaviors;
    private String weworkUserId;
    private Date startTime;
    private Date endTime;
    private PageDto pageDto;
    private Integer qualityType;
    private List<String> weworkUserIds;
    // 部门ID
    private List<Long> deptIds;
    // 客户名称
    private String contactName;

    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(startTime), "开始时间不能为空");
        Preconditions.checkArgument(Objects.nonNull(endTime), "截止时间不能为空");
        int compare = DateUtil.dateCompare(startTime, endTime);
        // Only a DateUtil.dateCompare result of exactly -1 is rejected; any other result passes.
        Preconditions.checkArgument(compare != -1, "开始时间不能大于截止时间");

        Preconditions.checkArgument(Objects.nonNull(senderType), "发送人类型不能为空");
        Preconditions.checkArgument(Objects.nonNull(qualityType), "敏感行为类型不能为空");
        // The earlier null check must stay first: comparing a null Integer with an int literal
        // unboxes it and throws NullPointerException. Only 0 and 1 pass.
        Preconditions.checkArgument(qualityType == 1 || qualityType == 0, "敏感行为类型不符");
    }
}
