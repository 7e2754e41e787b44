/* Stand-in for the WeChat Work SDK (outside code): the answer of WeChat's customer_acquisition_quota (the corp's bought and remaining quota). */
package cn.mirevo.wework.sdk.entity.external.customeracquisition;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class CustomerAcquisitionQuota {
    @JsonProperty("errcode")
    private Integer errCode;
    @JsonProperty("errmsg")
    private String errMsg;
    private Long total;
    private Long balance;
}
