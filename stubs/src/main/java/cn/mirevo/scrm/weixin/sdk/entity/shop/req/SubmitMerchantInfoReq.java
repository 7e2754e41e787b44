/* Stand-in for the WeChat mini-shop SDK (outside code): payment qualification of a shop. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.BusiLicense;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.IdCardInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SpecialQualification;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SuperAdministratorInfo;
import lombok.Data;

@Data
public class SubmitMerchantInfoReq {
    private String appId;
    private String subjectType;
    private BusiLicense busiLicense;
    private IdCardInfo idCardInfo;
    private SuperAdministratorInfo superAdministratorInfo;
    private String merchantShortName;
    private SpecialQualification specialQualification;
    private SpecialQualification supplementaryMaterial;
    private String supplementaryDesc;
}
