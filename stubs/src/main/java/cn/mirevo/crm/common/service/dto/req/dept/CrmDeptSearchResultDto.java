/* Stand-in for the CRM's customer-list dtos (outside code): one customer of the list; the columns name these fields. */
package cn.mirevo.crm.common.service.dto.req.dept;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.service.dto.req.global.CrmFollowRecordDto;
import java.util.Date;
import java.util.List;
import lombok.Data;

@Data
public class CrmDeptSearchResultDto {
    private String num;
    private String name;
    private String mobile;
    private Integer isAssociateWework;
    private List<String> unionIds;
    private List<StrIdAndNameDto> weworkUserList;
    private List<CrmFollowRecordDto> latestFollowContent;
    private List<String> tags;
    private Long orderAmount;
    private Date createTime;
}
