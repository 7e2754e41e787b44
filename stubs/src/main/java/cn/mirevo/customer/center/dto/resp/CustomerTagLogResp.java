/* Stand-in for the customer centre's response dtos (outside code): tags a member added to and removed from a customer at once. */
package cn.mirevo.customer.center.dto.resp;

import java.util.Date;
import java.util.List;
import lombok.Data;

@Data
public class CustomerTagLogResp {
    private String weworkUserNum;
    private List<String> addTagIds;
    private List<String> removeTagIds;
    private Date createTime;
}
