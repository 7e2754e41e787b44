/* Stand-in for the pay service's dtos (outside code): a pay group (pay subject) with its channel entries. */
package cn.mirevo.pay.business.dto.response;

import java.util.List;

import lombok.Data;

@Data
public class PayConfigGroupDto {
    private String corpId;
    private String groupKey;
    private String groupName;
    private List<PayConfigGroupItem> detail;
}
