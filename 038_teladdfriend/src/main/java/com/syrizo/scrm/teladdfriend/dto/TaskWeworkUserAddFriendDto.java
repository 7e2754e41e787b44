/*
 * Per-member row of add-friend results for a task, with Lombok-generated accessors; @FieldDesc
 * attaches a label to each displayed column, while the id and avatar carry none.
 */
package com.syrizo.scrm.teladdfriend.dto;

import com.syrizo.common.annotation.FieldDesc;

import lombok.Data;

@Data
public class TaskWeworkUserAddFriendDto {

    private String weworkUserId;

    @FieldDesc(desc = "成员")
    private String name;

    private String avatar;

    @FieldDesc(desc = "分配客户总数")
    private Integer allocateTotal;

    @FieldDesc(desc = "待添加客户总数")
    private Integer remainAddCount;

    @FieldDesc(desc = "待通过客户总数")
    private Integer remainPassCount;

    @FieldDesc(desc = "成功添加客户数")
    private Integer successPassCount;

    /**
     * Rates are kept as preformatted strings, not numbers.
     */
    @FieldDesc(desc = "通过率")
    private String passPercent;

    @FieldDesc(desc = "完成率")
    private String addPassPercent;

    @FieldDesc(desc = "入群人数")
    private Integer joinRoomCount;

    @FieldDesc(desc = "入群率")
    private String joinRoomPercent;
}
