/* Stand-in for the WeChat Work SDK (outside code): errcode and errmsg of a WeChat Work answer; errCode 0 is success. */
package cn.mirevo.wework.sdk.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorCode {
    @JsonProperty("errcode")
    private int errCode;
    @JsonProperty("errmsg")
    private String errMsg;
}
