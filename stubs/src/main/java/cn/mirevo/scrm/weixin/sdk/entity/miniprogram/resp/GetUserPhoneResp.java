/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the answer of getuserphonenumber. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp;

import lombok.Data;

@Data
public class GetUserPhoneResp {
    private PhoneInfo phoneInfo;

    @Data
    public static class PhoneInfo {
        private String phoneNumber;
        private String purePhoneNumber;
        private String countryCode;
    }
}
