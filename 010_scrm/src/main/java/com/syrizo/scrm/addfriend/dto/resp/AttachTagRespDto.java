/*
 * Tag-attaching settings sent in a response: an on/off flag, the tag type, a useOther value and
 * the selected tags. Lombok @Data generates the accessors.
 */
package com.syrizo.scrm.addfriend.dto.resp;

import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import lombok.Data;

import java.util.List;

@Data
public class AttachTagRespDto {
    /**
     * 1是 0否
     */
    private Integer isEnabled;

    /**
     * 标签类型 0 随机 1 指定
     */
    private Integer isSpecified;


    private Integer useOther;

    private List<StrIdAndNameDto> weworkTags;
}
