/* Stand-in for the WeChat Work SDK (outside code): a department as department/list and department/create take it. */
package cn.mirevo.wework.sdk.entity.contact.department;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Department {
    private Integer id;
    private String name;
    @JsonProperty("name_en")
    private String nameEn;
    @JsonProperty("parentid")
    private Integer parentId;
    private Integer order;
}
