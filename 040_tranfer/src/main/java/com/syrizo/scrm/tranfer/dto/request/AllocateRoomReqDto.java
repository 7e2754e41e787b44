/*
 * Describes moving one departing member's group chats to a takeover member, either all of them or
 * up to 300 chosen room ids. validateParams throws IllegalArgumentException on missing or
 * oversized input, and convert2RoomQueryParams turns the request plus a corpId into query
 * parameters for finding that member's rooms.
 */
package com.syrizo.scrm.tranfer.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.dal.transfer.dto.RoomQueryParams;

import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class AllocateRoomReqDto {

    /**
     * 是否全选
     */
    private Boolean isSelectAll;

    /**
     * 离职成员唯一标识
     */
    private String weworkUserId;

    /**
     * 接替成员唯一标识
     */
    private String takeoverUserId;

    /**
     * 群id集合，非全选时不能为空且最多300个
     */
    private Set<String> roomIds;

    /**
     * 高级筛选条件
     */
    private SelectParams selectParams;

    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(isSelectAll), "是否全选不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserId), "离职成员唯一标识不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(takeoverUserId), "接替成员唯一标识不能为空");
        // The plain unboxing depends on the null check above having thrown first; when the value
        // is true, roomIds is not checked.
        if (!isSelectAll) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(roomIds), "群id集合不能为空");
            Preconditions.checkArgument(roomIds.size() <= 300, "选择的群数量超过300");
        }
    }

    /**
     * Only corpId, the departing member id (stored as weworkUserNum) and the filter name and time
     * range are carried over; takeoverUserId, roomIds and isSelectAll are left out.
     */
    public RoomQueryParams convert2RoomQueryParams(String corpId) {
        RoomQueryParams roomQueryParams = new RoomQueryParams();
        roomQueryParams.setCorpId(corpId);
        roomQueryParams.setWeworkUserNum(weworkUserId);
        // A null selectParams leaves name and build-time bounds unset.
        if (Objects.nonNull(selectParams)) {
            roomQueryParams.setName(selectParams.getName());
            roomQueryParams.setBuildRoomStartTime(selectParams.getStartTime());
            roomQueryParams.setBuildRoomEndTime(selectParams.getEndTime());
        }
        return roomQueryParams;
    }

}
