package com.syrizo.scrm.groupsend.service;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchChatroomReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchQrCodeReq;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchChatroomRespDto;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchContactResp;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Multi-select search over contacts, chatrooms and QR codes used to choose send targets.
 */
public interface MultiSelectService {

    /**
     * 群列表
     *
     * @param multiSearchChatroomReq multiSearchChatroomReq
     * @param pageable               pageable
     * @return MultiSearchChatroomRespDto
     */
    MultiSearchChatroomRespDto multiSearchChatroom(MultiSearchChatroomReq multiSearchChatroomReq, boolean pageable);

    /**
     * 多选 二维码列表
     *
     * @param multiSearchQrCodeReq multiSearchQrCodeReq
     * @param pageable             pageable
     * @return MultiSearchContactResp
     */
    MultiSearchContactResp multiSearchQrcode(MultiSearchQrCodeReq multiSearchQrCodeReq, boolean pageable);

    /**
     * 多选 联系人列表
     *
     * @param multiSearchContactReq multiSearchContactReq
     * @param pageable              pageable
     * @return MultiSearchContactResp
     */
    MultiSearchContactResp multiSearchContact(MultiSearchContactReq multiSearchContactReq, boolean pageable);

    /**
     * 分页
     *
     * @param pageDto
     * @param list
     * @param keyExtractor
     * @return
     */
    <T, R extends Comparable<? super R>> List<T> pageResult(PageDto pageDto, List<T> list, Function<T, R> keyExtractor);

    /**
     * 查询多选发送对
     *
     * @param groupSendTask groupSendTask
     * @return Set
     */
    Set<String> queryMultiSelectSendPair(MessageGroupSendTask groupSendTask);

    /**
     * 查询全部
     *
     * @param dep
     * @param weworkUserIds
     * @param keywords
     * @param contactRelationType
     * @return
     */
    List<WeworkContactRelation> searchAllContact(String dep, Collection<String> weworkUserIds,
                                                 Collection<String> keywords, Integer contactRelationType);

    /**
     * 条件搜索
     *
     * @param multiSearchContactReq
     * @param weworkUserIds
     * @return
     */
    List<WeworkContactRelation> searchContactByCondition(MultiSearchContactReq multiSearchContactReq, Collection<String> weworkUserIds);
}
