/* Stand-in for the trade system's dorm dtos (outside code): a page of the resident students. */
package cn.mirevo.trade.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

@Data
public class DormResideStudentReq {
    private PageDto pageDto;
}
