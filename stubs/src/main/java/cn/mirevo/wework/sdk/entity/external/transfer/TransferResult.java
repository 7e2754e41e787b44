/* Stand-in for the WeChat Work SDK (outside code): the answer of WeChat's transfer_result (in-job and resigned), one page. */
package cn.mirevo.wework.sdk.entity.external.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class TransferResult {
    @JsonProperty("errcode")
    private Integer errCode;
    @JsonProperty("errmsg")
    private String errMsg;
    @JsonProperty("customer")
    private List<Customer> customerList;
    /** Blank on the last page. */
    @JsonProperty("next_cursor")
    private String nextCursor;

    @Data
    public static class Customer {
        @JsonProperty("external_userid")
        private String externalUserId;
        /** 1 taken over, 2 waiting, 3 refused by the customer, 4 takeover member full, 5 no transfer record. */
        private Integer status;
        /** Seconds since the epoch. */
        @JsonProperty("takeover_time")
        private Long takeoverTime;
    }
}
