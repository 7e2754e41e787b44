/* Stand-in for the WeChat Work SDK (outside code): the answer of WeChat's transfer_customer, one result a customer. */
package cn.mirevo.wework.sdk.entity.external.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class TransferCustomerResp {
    @JsonProperty("errcode")
    private Integer errCode;
    @JsonProperty("errmsg")
    private String errMsg;
    private List<Customer> customer;

    @Data
    public static class Customer {
        @JsonProperty("external_userid")
        private String externalUserId;
        /** "0" when the transfer of this customer started. */
        @JsonProperty("errcode")
        private String errCode;
    }
}
