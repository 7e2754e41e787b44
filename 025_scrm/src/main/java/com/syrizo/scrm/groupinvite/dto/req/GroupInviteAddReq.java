/*
 * Request body for creating a group-invite task: the contact selection, invite content, chosen
 * rooms each with an ID and QR code, and two 0/1 flags. validate() checks the fields in order and
 * throws IllegalArgumentException with the message of the first check that fails.
 */
package com.syrizo.scrm.groupinvite.dto.req;

import com.syrizo.scrm.groupinvite.dto.GroupInviteContentDto;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.base.Preconditions;

@Data
public class GroupInviteAddReq {

    /**
     * 任务名称
     */
    private String name;

    /**
     * 选择客户组
     */
    private MultiSearchContactReq groupsendContact;

    /**
     * 邀请内容信息
     */
    private GroupInviteContentDto context;

    /**
     *  企业微信群，含群ID、群二维码
     */
    private List<GroupInviteRoomDto> weworkRoomList;

    /**
     * 是否自动转为手动群发
     */
    private Integer isAdvanced;

    /**
     * 是否过滤客户
     */
    private Integer contactFilter;

    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "任务名为空");
        Preconditions.checkArgument(groupsendContact != null, "选择发送客户的条件为空");

        // Collects the room IDs already seen so a repeat is caught; for IDs A, B, A, the third
        // entry fails with the duplicate message.
        Set<String> roomIds = new HashSet<>();
        // This runs before the loop, so a null or empty list fails here rather than during
        // iteration.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(weworkRoomList), "没有选择群");
        for (GroupInviteRoomDto it : weworkRoomList) {
            Preconditions.checkArgument(StringUtils.isNotBlank(it.getId()), "所选群ID为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(it.getQrcode()), "未设置群二维码");
            Preconditions.checkArgument(!roomIds.contains(it.getId()), "所选群不可重复");
            roomIds.add(it.getId());
        }

        // The null check has to come first, because comparing a null Integer with 0 unboxes it and
        // would throw NullPointerException.
        Preconditions.checkArgument(isAdvanced != null, "是否自动转为手动群发不能为空");
        Preconditions.checkArgument(isAdvanced == 0 || isAdvanced == 1, "是否自动转为手动群发参数不合法");

        Preconditions.checkArgument(contactFilter != null, "过滤客户参数不能为空");
        Preconditions.checkArgument(contactFilter == 0 || contactFilter == 1, "过滤客户参数不合法");
    }
}
