/* Stand-in for the CRM's dtos (outside code): a customer's basic details before and after a change, as the CRM reads it from the common message topic. */
package cn.mirevo.crm.common.service.dto;

import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModBaseInfoDto {
    private String contactId;
    private String unionId;
    private String oldMobile1;
    private String oldMobile2;
    private String mobile1;
    private String mobile2;
    private String name;
    private Integer gender;
    private String remarkName;
    private String channel;
    private Date birthday;
    private Date updateTime;
}
