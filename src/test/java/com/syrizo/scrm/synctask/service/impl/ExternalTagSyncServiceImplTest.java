package com.syrizo.scrm.synctask.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.synctask.service.ExternalTagSyncService;
import com.syrizo.scrm.token.service.CustomizedTokenService;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The tag sync makes the corp's stored tags those WeChat Work holds: new ones added, vanished ones deleted. */
@SpringBootTest(classes = Main.class)
class ExternalTagSyncServiceImplTest {
    @Autowired ExternalTagSyncService service;
    @Autowired SyncTestSupport support;
    @Autowired CustomizedTokenService tokenService;
    @Autowired WeworkTagMapper tagMapper;

    @Test
    void fetchMirrorsCorpTags() {
        BusinessCustomer b = support.corp(2);
        String token = tokenService.getAgentAccessToken(b.getCorpId());
        support.post("/cgi-bin/externalcontact/add_corp_tag?access_token=" + token,
                "{\"group_name\":\"G\",\"tag\":[{\"name\":\"T1\"},{\"name\":\"T2\"}]}");
        WeworkTag gone = new WeworkTag();
        gone.setBizId(b.getId());
        gone.setCorpId(b.getCorpId());
        gone.setGroupId("etOld");
        gone.setTagId("etGone");
        gone.setName("gone");
        gone.setAddTime(new Date());
        gone.setIsDeleted(0);
        tagMapper.insertSelective(gone);

        service.fetch(b.getCorpId());
        service.fetch(b.getCorpId());

        Set<String> names = tagMapper.queryByCorpId(b.getCorpId()).stream().map(WeworkTag::getName).collect(Collectors.toSet());
        assertEquals(2, tagMapper.queryByCorpId(b.getCorpId()).size());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("T1", "T2")), names);
    }
}
