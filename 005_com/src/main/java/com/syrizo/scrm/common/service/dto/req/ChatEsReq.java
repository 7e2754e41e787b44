/*
 * Request object for querying chat messages, filtered by corp, business, talker type, sender,
 * recipients, time range, message type and conversation, with paging, sort order and whether hits
 * and aggregations are returned. Lombok generates the accessors, and the static factory fills only
 * the subset that is scoped to one conversation.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.enums.YnEnum;
import lombok.Data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

@Data
public class ChatEsReq implements Serializable {

    private static final long serialVersionUID = 2671925382555083937L;
    /*** 企业ID ***/
    private String corpId;

    private Long bizId;

    /**
     * 发出者/对方身份类型
     */
    private Collection<Integer> talkerTypes;

    private Collection<String> fromIds;

    private Collection<String> toList;

    private Boolean desc;

    private Date createTime;

    private Date startChatTime;

    private Date endChatTime;

    private List<String> chatMsgTypes;

    private String conversationId;

    /**
     * true 员工发送
     */
    private Boolean direction;

    private PageDto pageDto;

    private Boolean isDesc;

    /**
     * Both default to YnEnum.YES, so hits and aggregations are requested unless a caller sets them
     * otherwise.
     */
    private Integer showHits = YnEnum.YES.getValue();

    private Integer showAggs = YnEnum.YES.getValue();

    private String aggField;

    /**
     * Every other filter stays null, and the factory sets isDesc, not desc. A PageDto holding only
     * the page size is attached when pageSize is non-null; otherwise pageDto stays null.
     */
    public static ChatEsReq buildChatEsReqParam(String conversationId,Date createTime,Boolean direction,Integer pageSize,Boolean isDesc,String corpId,Long bizId){
        ChatEsReq esReq = new ChatEsReq();
        esReq.setConversationId(conversationId);
        esReq.setCreateTime(createTime);
        esReq.setDirection(direction);
        if(Objects.nonNull(pageSize)){
            PageDto pageDto = new PageDto();
            pageDto.setPageSize(pageSize);
            esReq.setPageDto(pageDto);
        }
        esReq.setIsDesc(isDesc);
        esReq.setCorpId(corpId);
        esReq.setBizId(bizId);
        return esReq;
    }


}
