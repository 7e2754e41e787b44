/*
 * Carries the value and description of an EnumService constant to the front end; build it with
 * from.
 */
package com.syrizo.scrm.common.enums;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 枚举的编码和描述，供前端展示
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EnumDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id;

    private String name;

    /** null 枚举得 null */
    public static EnumDto from(EnumService item) {
        if (item == null) {
            return null;
        }
        // Copies getValue into id and getDesc into name; AttachTagTaskStatus.FINISH becomes id 2
        // with its description.
        return new EnumDto(item.getValue(), item.getDesc());
    }
}
