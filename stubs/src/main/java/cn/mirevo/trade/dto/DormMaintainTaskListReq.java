/* Stand-in for the trade system's dorm dtos (outside code): a page of the repair tasks; export mode, and the members whose tasks to show when given. */
package cn.mirevo.trade.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.Set;
import lombok.Data;

@Data
public class DormMaintainTaskListReq {
    private PageDto pageDto;
    private Boolean isExport;
    private Set<Long> manageUserIds;
}
