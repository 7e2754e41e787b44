/*
 * Lombok @Data holder for one add-friend detail row with its staff member, the task it belongs to
 * and its tags.
 */
package com.syrizo.scrm.dal.telAddFriend.dto;

import lombok.Data;

/**
 * 申请中或已过期的加好友明细及其员工
 */
@Data
public class ApplyDetailDto {
    private Long id;
    private Long bizId;
    private String corpId;
    private String taskNum;
    private String weworkUserId;
    private String tel;
    private String remark;
    /**
     * Tags are held as one raw string here, with no parsed list form beside it.
     */
    private String tagIds;
}
