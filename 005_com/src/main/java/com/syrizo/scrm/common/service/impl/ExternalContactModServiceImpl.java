/*
 * Makes the system re-process one external contact as if an edit-contact callback had arrived. It
 * first confirms the corp has a business, then builds a synthetic
 * change_external_contact/edit_external_contact event and serializes it to XML. The XML is wrapped
 * with the corp's customized-app suite and agent ids and published as JSON to the configured
 * callback topic, keyed by corp id. The caller gets no result either way.
 */
package com.syrizo.scrm.common.service.impl;

import cn.mirevo.wework.sdk.callback.corp.external.EditExternalContact;

import com.alibaba.fastjson.JSON;
import com.syrizo.common.utils.DateUtil;
import com.syrizo.scrm.common.component.KafkaAdminService;
import com.syrizo.scrm.common.dto.QyapiCallbackDto;
import com.syrizo.scrm.common.service.ExternalContactModService;
import com.syrizo.scrm.common.utils.XmlUtils;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class ExternalContactModServiceImpl implements ExternalContactModService {
    private static final Logger log = LoggerFactory.getLogger(ExternalContactModServiceImpl.class);


    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Autowired
    private CorpCustomizedTokenMapper corpCustomizedTokenMapper;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    @Value("${kafka.topic.qyapi_callback}")
    private String topic;

    @Value("${qyapi.customized.id}")
    private String customizedId;

    @Autowired
    private KafkaAdminService kafkaAdminService;

    @Override
    public void syncSignalExternalContact(String corpId, String userId, String externalUserId) throws IOException {

        // This guard and the token guard below both end the call with only a log line; nothing is
        // thrown to the caller.
        Long bizId = businessCustomerMapper.getExistBizId(corpId);
        if (bizId == null) {
            log.warn("bizId is null, corpId:{}", corpId);
            return;
        }

        log.info("syncSignalExternalContact corpId: {}, userId: {}, externalUserId: {}", corpId, userId, externalUserId);
        //模拟变更事件externalContact
        EditExternalContact editExternalContact = new EditExternalContact();
        editExternalContact.setToUserName(corpId);
        editExternalContact.setFromUserName("sys");
        editExternalContact.setCreateTime(DateUtil.currentUnixTimestamp());
        editExternalContact.setMsgType("event");
        editExternalContact.setEvent("change_external_contact");
        editExternalContact.setChangeType("edit_external_contact");
        editExternalContact.setUserId(userId);
        editExternalContact.setExternalUserId(externalUserId);
        // State SCRM_FAKE_EVENT is the field that marks this event as generated; the sender is the
        // literal sys and the timestamp is the current Unix time.
        editExternalContact.setState("SCRM_FAKE_EVENT");
        String xmlText = XmlUtils.obj2Xml(editExternalContact);
        log.info("syncSignalExternalContact xmlText: {}", xmlText);

        // getSuiteIdByCorpId
        CorpCustomizedToken corpCustomizedToken = corpCustomizedTokenMapper.getByCorpId(corpId, customizedId);
        // The token is looked up by corp and by the configured customized app id. Without it there
        // are no suite or agent ids for the envelope, so the event is dropped.
        if (corpCustomizedToken == null) {
            log.info("syncSignalExternalContact get corpCustomizedToken is null");
            return;
        }
        log.info("syncSignalExternalContact suiteId: {}, agentId: {}", customizedId, corpCustomizedToken.getAgentId());
        QyapiCallbackDto qyapiCallbackDto = new QyapiCallbackDto();
        qyapiCallbackDto.setQyapiType(QyapiCallbackDto.QyapiType.CUSTOMIZED_APP.name());
        qyapiCallbackDto.setCorpId(corpId);
        qyapiCallbackDto.setSuiteId(corpCustomizedToken.getSuiteId());
        qyapiCallbackDto.setAgentId(corpCustomizedToken.getAgentId());
        qyapiCallbackDto.setData(xmlText);
        // msgType carries the change type, edit_external_contact, not the event name.
        qyapiCallbackDto.setMsgType(editExternalContact.getChangeType());

        // createAndSave is called for its side effect; the topic name it returns is only logged,
        // and the send below still uses the configured topic.
        if (StringUtils.isNotBlank(corpId)) {
            String dynamicTopic = kafkaAdminService.createAndSave(corpId, topic);
            log.info("dynamic topic:{}", dynamicTopic);
        }

        String json = JSON.toJSONString(qyapiCallbackDto);
        try {
            // The corp id is the record key, so under Kafka's default partitioning all events for
            // one corp go to the same partition. KafkaTemplate.send is asynchronous, so this catch
            // covers only errors raised while submitting, not a failed delivery.
            kafkaTemplate.send(topic, corpId, json);
            log.info("send kafka: {}", json);
        } catch (Exception e) {
            log.error("send kafka failed: {}\n", json, e);
        }
    }
}
