/* Stand-in for the customer centre's follow-record dtos (outside code): a dynamic form submitted. */
package cn.mirevo.customer.center.dto.req.follow;

import java.util.Date;
import java.util.List;
import lombok.Data;

@Data
public class FormInfoDto {
    private String formName;
    private Date viewTime;
    private String shareName;
    private String weworkUserNum;
    private String dynamicFormId;
    private List<FormSubmitDto> submitList;
}
