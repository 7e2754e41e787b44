/* Stand-in for the WeChat Work SDK (outside code): the members and departments a customer-acquisition link hands customers to. */
package cn.mirevo.wework.sdk.entity.external.customeracquisition;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class CustomerAcquisitionRange {
    @JsonProperty("user_list")
    private List<String> userList;
    @JsonProperty("department_list")
    private List<Integer> departmentList;
}
