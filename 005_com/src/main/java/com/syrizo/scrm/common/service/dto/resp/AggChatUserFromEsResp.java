/*
 * Serializable aggregation result: a Set of TalkerMsgCountDto, whose order and duplicates follow
 * that type's equals and hashCode, plus paging.
 */
package com.syrizo.scrm.common.service.dto.resp;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.TalkerMsgCountDto;
import lombok.Data;

import java.io.Serializable;
import java.util.Set;

/**
 * 会话聚合结果
 */
@Data
public class AggChatUserFromEsResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<TalkerMsgCountDto> talkerMsgs;

    private PageDto pageDto;
}
