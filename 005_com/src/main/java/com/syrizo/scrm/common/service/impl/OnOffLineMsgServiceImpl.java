/*
 * Handles on/offline messages along two separate paths. insertIntoEs stores a response body as a
 * JSON document in the configured Elasticsearch index, and uses the request id as the document id
 * when there is one, so a repeated request id overwrites its document instead of adding another.
 * handleOnline parses a message body into an OnOffLineRecordDto and finds the WeworkUser by its
 * digit id. It then finds the open VIP authorize account for that user's bizId and num, and writes
 * the record's type onto that account. Both methods return quietly on a blank body or a lookup
 * that finds nothing.
 */
package com.syrizo.scrm.common.service.impl;

import cn.mirevo.link.common_dto.dto.OpBaseResponse;

import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.OnOffLineRecordDto;
import com.syrizo.scrm.common.service.OnOffLineMsgService;
import com.syrizo.scrm.dal.vip.entity.VipWeworkAuthorizeAccount;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkAuthorizeAccountMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class OnOffLineMsgServiceImpl implements OnOffLineMsgService {
    private static final Logger log = LoggerFactory.getLogger(OnOffLineMsgServiceImpl.class);
    /**
     * Every IndexRequest built in insertIntoEs targets this index name, read from configuration.
     */
    @Value("${scrm.vip.elasticsearch.onOffLineMsg}")
    private String index;

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private VipWeworkAuthorizeAccountMapper accountMapper;

    @Override
    public void insertIntoEs(OpBaseResponse resp) {
        log.info("insertIntoEs resp={}", resp);
        if (resp == null || StringUtils.isEmpty(resp.getBody())) {
            log.info("resp is null or body is empty");
            return;
        }
        try {
            IndexRequest request;
            // When the request id is blank, Elasticsearch generates the document id, so each call
            // adds a new document.
            if (StringUtils.isNotBlank(resp.getRequestId())) {
                String id = resp.getRequestId();
                request = new IndexRequest(index, "doc", id);
            } else {
                request = new IndexRequest(index, "doc");
            }
            // The body goes into the index as it is, so it must already be a JSON string.
            request.source(resp.getBody(), XContentType.JSON);
            IndexResponse indexResponse = restHighLevelClient.index(request);
            Integer status = indexResponse.status().getStatus();
            log.info("insert es resp: {}", status);
        } catch (Exception e) {
            log.error("insert onOffLine into ES with error", e);
        }
    }

    @Override
    public void handleOnline(String body) {
        if (StringUtils.isBlank(body)) {
            log.info("handleOnline body is empty");
            return;
        }
        OnOffLineRecordDto recordDto = null;
        try {
            recordDto = JacksonUtil.str2Obj(body, OnOffLineRecordDto.class);
        } catch (Exception e) {
            log.error("parse error ", e);
        }

        if (recordDto == null) {
            log.info("handleOnline recordDto is null");
            return;
        }

        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByDigitId(recordDto.getWeworkId());
        if (weworkUser == null) {
            log.info("handleOnline weworkUser is null");
            return;
        }
        // The account is matched by the user's bizId and num, not by the digit id in the message.
        VipWeworkAuthorizeAccount authorizeAccount = accountMapper.queryOpenVipUser(weworkUser.getBizId(),
                weworkUser.getNum());
        // When there is no open account, the message is dropped without a log line.
        if (authorizeAccount == null) {
            return;
        }

        // The record type is written as it arrives, keyed by the account's num.
        accountMapper.updateOnline(authorizeAccount.getNum(), recordDto.getType());
    }
}
