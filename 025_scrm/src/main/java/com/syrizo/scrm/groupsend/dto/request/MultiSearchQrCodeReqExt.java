package com.syrizo.scrm.groupsend.dto.request;

import com.syrizo.scrm.dal.marketing.dto.MarketingGroupInfo;
import com.syrizo.scrm.dal.wework.dto.ContactDto;
import com.syrizo.scrm.dal.wework.dto.ContactStageInfo;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.beans.BeanUtils;

/**
 * Carries the names of the selected plan, groups, stages and excluded contacts next to the
 * original search criteria.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class MultiSearchQrCodeReqExt extends MultiSearchQrCodeReq {
    /**
     * 营销计划名称
     */
    private String planName;

    /**
     * 活码分组信息
     */
    private List<MarketingGroupInfo> groupInfos;

    /**
     * 阶段信息
     */
    private List<ContactStageInfo> stageList;

    /**
     * 不选的客户信息
     */
    private List<ContactDto> notSelectContactInfos;

    /**
     * Empty instance for frameworks that fill it through setters.
     */
    public MultiSearchQrCodeReqExt() {
    }

    /**
     * Shallow copy of the criteria from qrCodeReq. planName, groupInfos, stageList and
     * notSelectContactInfos stay null.
     */
    public MultiSearchQrCodeReqExt(MultiSearchQrCodeReq qrCodeReq) {
        BeanUtils.copyProperties(qrCodeReq, this);
    }
}
