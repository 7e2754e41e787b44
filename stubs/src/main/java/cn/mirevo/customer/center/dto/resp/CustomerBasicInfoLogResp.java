/* Stand-in for the customer centre's response dtos (outside code): one change of a customer's basic details. */
package cn.mirevo.customer.center.dto.resp;

import java.util.Date;
import lombok.Data;

@Data
public class CustomerBasicInfoLogResp {
    private String field;
    private String oldValue;
    private String newValue;
    private String moduleType;
    private String source;
    private Date createTime;
}
