/*
 * Payload for ConversationArchiveMapper.updateArchive. Its field names mirror ConversationArchive
 * so values map one to one, with updaterId recording the editor.
 */
package com.syrizo.scrm.dal.biz.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 会话存档的修改内容, 按 id 更新
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConArchiveModDto {

    private Long id;

    private String applyName;

    private Integer status;

    private String statusDesc;

    private Long applyCount;

    private Long dealAmount;

    private String remark;

    private String attachments;

    private Long realOpenCount;

    /** 修改人 */
    private Long updaterId;
}
