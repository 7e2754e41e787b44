/* Stand-in for the customer centre's response dto (outside code): a customer's details. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

@Data
public class CustomerDetailResp {
    private String customerNum;
    private String name;
    private String mobile1;
}
