/* Stand-in for the WeChat mini-shop SDK (outside code): errcode and errmsg of a WeChat answer; errCode 0 is success. */
package cn.mirevo.scrm.weixin.sdk.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ErrorCode {
    @JsonProperty("errcode")
    @JSONField(name = "errcode")
    private Integer errCode;
    @JsonProperty("errmsg")
    @JSONField(name = "errmsg")
    private String errMsg;
}
