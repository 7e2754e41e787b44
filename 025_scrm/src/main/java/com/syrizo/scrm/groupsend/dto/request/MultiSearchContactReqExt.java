package com.syrizo.scrm.groupsend.dto.request;

import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.scrm.common.service.dto.WeworkUserDto;
import com.syrizo.scrm.dal.marketing.dto.MarketingPlanInfo;
import com.syrizo.scrm.dal.wework.dto.ContactDto;
import com.syrizo.scrm.dal.wework.dto.ContactStageInfo;
import com.syrizo.scrm.dal.wework.dto.WeworkRoomDto;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPairInfo;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.beans.BeanUtils;

/**
 * Carries the names behind the ids of the contact search criteria (members, departments, rooms,
 * plans, stages, tags and excluded contacts) next to the criteria themselves.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class MultiSearchContactReqExt extends MultiSearchContactReq {
    /**
     * 企业微信用户信息
     */
    private List<WeworkUserDto> weworkUserInfos;

    /**
     * 部门信息
     */
    private List<IdAndNameDto> orgList;

    /**
     * 群信息
     */
    private List<WeworkRoomDto> roomInfos;

    /**
     * 营销计划信息
     */
    private List<MarketingPlanInfo> planInfos;

    /**
     * 阶段信息
     */
    private List<ContactStageInfo> stageList;

    /**
     * 包含的标签信息
     */
    private List<TagGroupPairInfo> includeTagInfos;

    /**
     * 排除的标签信息
     */
    private List<TagGroupPairInfo> excludeTagInfos;

    /**
     * 排除的客户信息
     */
    private List<ContactDto> excludeContactInfos;

    /**
     * Empty instance for frameworks that create the object first and fill it through setters.
     */
    public MultiSearchContactReqExt() {
    }

    /**
     * Copies the criteria by matching property names. The copy is shallow, so collections are
     * shared with contactReq. The name lists declared here are left null.
     */
    public MultiSearchContactReqExt(MultiSearchContactReq contactReq) {
        BeanUtils.copyProperties(contactReq, this);
    }
}
