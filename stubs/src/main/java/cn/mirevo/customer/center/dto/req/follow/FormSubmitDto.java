/* Stand-in for the customer centre's follow-record dtos (outside code): one submitted form field. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

@Data
public class FormSubmitDto {
    private String key;
    private String value;
}
