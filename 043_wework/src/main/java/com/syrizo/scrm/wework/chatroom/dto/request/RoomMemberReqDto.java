/*
 * Carries a group id and paging for a group member listing. Run validateListParams before
 * convertToQueryCondition, because the conversion reads pageDto without a null check.
 */
package com.syrizo.scrm.wework.chatroom.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.dal.wework.dto.RoomMemberQueryParams;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 群成员请求对象
 */
@Data
public class RoomMemberReqDto {

    private String weworkRoomId;

    private PageDto pageDto;

    /**
     * The user is checked for null first, so the getter calls that follow cannot throw a
     * NullPointerException.
     */
    private void validateBaseParams(CurrentUserInfo currentUserInfo) {
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前用户所属商户id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
    }

    /**
     * 检验列表的参数合法性
     */
    public void validateListParams(CurrentUserInfo currentUserInfo) {
        validateBaseParams(currentUserInfo);
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkRoomId), "群id不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页对象不能为空");
    }

    /**
     * The ids come from the arguments rather than this object's fields, so the caller chooses
     * which room and tenant are queried.
     */
    public RoomMemberQueryParams convertToQueryCondition(Long bizId, String corpId, String weworkRoomId) {
        RoomMemberQueryParams params = new RoomMemberQueryParams();
        // Pages start at 1: pageNum 3 with pageSize 20 gives offset 40 and limit 20.
        params.setOffset((pageDto.getPageNum()-1) * pageDto.getPageSize());
        params.setLimit(pageDto.getPageSize());
        params.setBizId(bizId);
        params.setCorpId(corpId);
        params.setWeworkRoomId(weworkRoomId);
        return params;
    }
}
