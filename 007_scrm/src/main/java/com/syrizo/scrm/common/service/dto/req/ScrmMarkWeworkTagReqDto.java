/*
 * Names one contact within an enterprise, the member ids it concerns, and two separate tag id
 * lists, one to add and one to remove, in a single request.
 */
package com.syrizo.scrm.common.service.dto.req;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ScrmMarkWeworkTagReqDto implements Serializable {

    /**
     * 企业ID
     */
    private String corpId;
    /**
     * 员工Ids
     */
    private List<String> weworkUserIds;
    /**
     * 联系人Id
     */
    private String contactId;
    /**
     * 添加的标签ID
     */
    private List<String> addTagIds;
    /**
     * 移除的标签ID
     */
    private List<String> removeTagIds;

}
