/* Stand-in for the WeChat mini-shop SDK (outside code): super administrator of a shop. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto;

import lombok.Data;

@Data
public class SuperAdministratorInfo {
    private String type;
    private String name;
    private String idCardNumber;
    private Long phone;
    private String mail;
    private String wxName;
}
