/*
 * Checks that the agent-id conversion sync refuses to start until the corp has both a customized
 * app in DONE status and an own-app AgentToken row. Once both exist, sync creates one SyncTask of
 * type AGENT_ID_CONVERT carrying the support class's corp id and user id.
 */
package com.syrizo.scrm.synctask.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.CustomizedAppDevStatus;
import com.syrizo.scrm.dal.agent.entity.AgentToken;
import com.syrizo.scrm.dal.agent.mapper.AgentTokenMapper;
import com.syrizo.scrm.dal.synctask.entity.SyncTask;
import com.syrizo.scrm.dal.synctask.mapper.SyncTaskMapper;
import com.syrizo.scrm.synctask.service.AgentIdConvertSyncService;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class AgentIdConvertSyncServiceImplTest extends ContactTestSupport {
    @Autowired AgentIdConvertSyncService service;
    @Autowired AgentTokenMapper agentTokenMapper;
    @Autowired SyncTaskMapper syncTaskMapper;

    /** sync() needs a finished customized app and an own app; then it starts an id-convert task for the user's corp. */
    @Test
    void syncStartsAConvertTask() {
        tokenMapper.setDevStatusByBizId(biz.getId(), customizedId, CustomizedAppDevStatus.DONE.getValue());
        // The customized app is finished but no AgentToken exists yet, so sync() must still fail.
        assertThrows(BusinessException.class, () -> service.sync());
        AgentToken t = new AgentToken();
        t.setBizId(biz.getId());
        t.setCorpId(corpId);
        t.setAgentId(1000001);
        agentTokenMapper.insertSelective(t);

        // sync() returns the new task's primary key, so the stored row can be read back and
        // checked field by field.
        SyncTask task = syncTaskMapper.selectByPrimaryKey(service.sync());
        assertEquals(corpId, task.getCorpId());
        assertEquals(SyncTaskType.AGENT_ID_CONVERT.getValue(), task.getTaskType());
        assertEquals(user.getId(), task.getUserId());
    }
}
