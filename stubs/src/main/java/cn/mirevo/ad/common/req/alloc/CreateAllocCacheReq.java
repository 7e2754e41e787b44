/* Stand-in for the ad service's allocation-cache request (outside code): a merchant's allocation rule, taken for one business. */
package cn.mirevo.ad.common.req.alloc;

import lombok.Data;

@Data
public class CreateAllocCacheReq {
    private Long bizId;
    private String allocRuleNum;
    private Integer businessType;
    private Long createBy;
}
