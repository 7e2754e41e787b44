/*
 * A change notification sent to other components: the PublishPayloadType says what changed, and
 * content carries the change as JSON.
 */
package com.syrizo.scrm.common.dto;

import com.syrizo.scrm.common.enums.PublishPayloadType;

import java.io.Serializable;

import lombok.Data;

/**
 * 发布给其他组件的变更通知：类型和 JSON 内容
 */
@Data
public class PublishPayloadDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private PublishPayloadType type;

    private String content;
}
