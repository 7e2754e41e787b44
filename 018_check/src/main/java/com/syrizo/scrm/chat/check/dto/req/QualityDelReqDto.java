/*
 * A request body with a single id that names the item to delete.
 */
package com.syrizo.scrm.chat.check.dto.req;

import java.io.Serializable;

import lombok.Data;

/**
 * 删除敏感词组：id 为敏感词组编号
 */
@Data
public class QualityDelReqDto implements Serializable {
    private String id;
}
