/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the FastCreateReq data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req;

import lombok.Data;

@Data
public class FastCreateReq {
    private String name;
    private String code;
    private Integer codeType;
    private String legalPersonaWechat;
    private String legalPersonaName;
    private String componentPhone;
}
