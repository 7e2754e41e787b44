/*
 * Request object for recording a customer follow-up. It names the business, corp, operator,
 * employee number and contact, and has a type code and detail objects for allocation, base info,
 * stage, tags and follow info. Lombok generates the accessors, and no validation is done here.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.syrizo.scrm.common.service.dto.req.followparam.AllocateInfo;
import com.syrizo.scrm.common.service.dto.req.followparam.CustomerBaseInfo;
import com.syrizo.scrm.common.service.dto.req.followparam.CustomerStageInfo;
import com.syrizo.scrm.common.service.dto.req.followparam.CustomerTagInfo;
import com.syrizo.scrm.common.service.dto.req.followparam.FollowInfo;
import lombok.Data;

@Data
public class FollowRecordParamReqDto {
    private Long bizId;
    private String corpId;
    private Long operatorId;
    private Integer type;
    private String weworkUserNum;
    private String contactId;
    private AllocateInfo allocateInfo;
    private CustomerBaseInfo customerBaseInfo;
    private CustomerStageInfo customerStageInfo;
    private CustomerTagInfo customerTagInfo;
    private FollowInfo followInfo;

}
