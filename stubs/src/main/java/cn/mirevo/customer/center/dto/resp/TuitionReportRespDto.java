/* Stand-in for the customer centre's dtos (outside code): a page of the tuition report. */
package cn.mirevo.customer.center.dto.resp;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.List;
import lombok.Data;

@Data
public class TuitionReportRespDto {
    private List<TuitionReportDto> tuitionReportDtos;
    private PageDto pageDto;
}
