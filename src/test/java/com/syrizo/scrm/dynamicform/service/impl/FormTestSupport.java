package com.syrizo.scrm.dynamicform.service.impl;

import cn.mirevo.ad.common.dto.IdAndNameDto;
import cn.mirevo.scrm.page.auth.utils.WoauthParseUtil;
import com.alibaba.fastjson.JSON;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormAccessLog;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormAccessLogMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormShareMapper;
import com.syrizo.scrm.dynamicform.dto.ClientSubmitDto;
import com.syrizo.scrm.dynamicform.dto.DynamicFormDto;
import com.syrizo.scrm.dynamicform.dto.DynamicTitleTagDto;
import com.syrizo.scrm.dynamicform.dto.FormEleDto;
import com.syrizo.scrm.dynamicform.dto.FormGroupDto;
import com.syrizo.scrm.dynamicform.dto.FormInfoReq;
import com.syrizo.scrm.dynamicform.dto.FormReleaseDto;
import com.syrizo.scrm.dynamicform.dto.SubmitDataDto;
import com.syrizo.scrm.dynamicform.service.DynamicFormService;
import com.syrizo.scrm.dynamicform.service.FormClientService;
import com.syrizo.scrm.dynamicform.service.FormGroupService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * A corp whose app may send messages (agent 1000002), its members "me" and "other", and the logged-in user bound to
 * "me", who shares the forms; visitors open the shared link as WeChat Work page users.
 */
public abstract class FormTestSupport extends ContactTestSupport {
    @Autowired protected DynamicFormService formService;
    @Autowired protected FormGroupService groupService;
    @Autowired protected FormClientService clientService;
    @Autowired protected DynamicFormShareMapper shareMapper;
    @Autowired protected DynamicFormAccessLogMapper accessLogMapper;

    @BeforeEach
    void sharerLogin() {
        // Binding the user to "me" sends share lookups, reminders and follow records to "me".
        user.setWeworkUserNum(me.getNum());
        userMapper.updateByPrimaryKeySelective(user);
        // "operator" is the name the statistics show as creator and sharer.
        info.setName("operator");
        info.setWeworkUserNum(me.getNum());
        TestLogin.login(redisTemplate, prefix, info);
        CorpCustomizedToken token = new CorpCustomizedToken();
        token.setBizId(biz.getId());
        // Expects a token for the business; selectOne returning null would fail here.
        token = tokenMapper.selectOne(token);
        // The agent id is set so the app may send messages.
        token.setAgentId(1000002);
        tokenMapper.updateByPrimaryKeySelective(token);
    }

    /**
     * required and openSync are 0 or 1.
     */
    protected static FormEleDto ele(String key, String name, int required, int openSync) {
        FormEleDto e = new FormEleDto();
        e.setKey(key);
        e.setName(name);
        e.setRequired(required);
        e.setOpenSync(openSync);
        return e;
    }

    /** A custom form with no switches on and no CRM fields. */
    protected static DynamicFormDto formDto(String name, FormEleDto... elements) {
        DynamicFormDto dto = new DynamicFormDto();
        dto.setName(name);
        dto.setType(1);
        dto.setFormAvatarSwitch(0);
        dto.setFormDescSwitch(0);
        dto.setFormSubmitSwitch(0);
        dto.setLeadsSyncSwitch(0);
        dto.setFieldUpdateSwitch(0);
        dto.setForm("{}");
        dto.setFormStruct(Arrays.asList(elements));
        return dto;
    }

    /** The option title of the element (type = its key) tagged with the tags. */
    protected static DynamicTitleTagDto titleTag(String type, String title, String... tagIds) {
        DynamicTitleTagDto dto = new DynamicTitleTagDto();
        dto.setType(type);
        dto.setTitle(title);
        List<IdAndNameDto> tags = new ArrayList<>();
        for (String id : tagIds) {
            IdAndNameDto tag = new IdAndNameDto();
            tag.setId(id);
            tags.add(tag);
        }
        dto.setTags(tags);
        return dto;
    }

    /** The business's default group (made on the first list). */
    protected String defaultGroup() {
        // Type 1 marks the default group. get() throws if the group was never created.
        return groupService.list(new FormGroupDto()).stream().filter(g -> g.getType() == 1).findFirst().get().getId();
    }

    /** A release into the group, open without end, with no reminder, follow record, tags, limit or jump. */
    protected static FormReleaseDto releaseDto(String formNum, String groupNum) {
        FormReleaseDto dto = new FormReleaseDto();
        dto.setId(formNum);
        dto.setValidType(0);
        dto.setGroupId(groupNum);
        dto.setSendRemind(0);
        dto.setWriteFollow(0);
        dto.setAttachTag(0);
        dto.setSubmitLimit(0);
        dto.setSkip(0);
        return dto;
    }

    protected static BaseDto id(String id) {
        BaseDto dto = new BaseDto();
        dto.setId(id);
        return dto;
    }

    /** The logged-in user shares the form: answers the share's num. */
    protected String share(String formNum) {
        formService.sidebarShare(id(formNum));
        // The share is found by business, form, logged-in user id and WeChat Work user num.
        return shareMapper.queryShare(biz.getId(), formNum, info.getId(), info.getWeworkUserNum()).getNum();
    }

    /** A page user opens the shared form: answers the access log. */
    protected DynamicFormAccessLog open(String shareNum, String uniqId, String contactId, String name, String ip) throws Exception {
        FormInfoReq req = new FormInfoReq();
        req.setId(shareNum);
        DynamicFormAccessLog log = new DynamicFormAccessLog();
        // info answers the access num as its id.
        log.setNum(clientService.info(req, pageUser(uniqId, contactId, name, ip)).getId());
        return accessLogMapper.selectOne(log);
    }

    /** The request of a signed-in WeChat Work page user (openId "o" + uniqId). */
    static MockHttpServletRequest pageUser(String uniqId, String contactId, String name, String ip) throws Exception {
        Map<String, Object> user = new HashMap<>();
        user.put("uniqId", uniqId);
        user.put("externalUserId", contactId);
        // openId is "o" + uniqId, or null when uniqId is null.
        user.put("openId", uniqId == null ? null : "o" + uniqId);
        user.put("name", name);
        user.put("ip", ip);
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The header carries the user as URL-encoded JSON.
        request.addHeader(WoauthParseUtil.HEADER, URLEncoder.encode(JSON.toJSONString(user), "UTF-8"));
        return request;
    }

    /** Submits the values (key, val, key, val ...) on the access. */
    protected void submit(String accessNum, String... keyValues) {
        Map<String, Object> values = new LinkedHashMap<>();
        // Arguments go in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        // The LinkedHashMap keeps the argument order.
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], Collections.singletonMap("val", keyValues[i + 1]));
        }
        clientService.submit(submitDto(accessNum, values));
    }

    /** The submit of the values (each a JSON object) by element key. */
    static ClientSubmitDto submitDto(String accessNum, Map<String, ?> values) {
        ClientSubmitDto dto = new ClientSubmitDto();
        dto.setId(accessNum);
        List<SubmitDataDto> list = new ArrayList<>();
        values.forEach((key, value) -> {
            SubmitDataDto d = new SubmitDataDto();
            d.setKey(key);
            // Each value is sent as JSON text, for example {"val":"李雷"}.
            d.setValue(JSON.toJSONString(value));
            list.add(d);
        });
        dto.setSubmitList(list);
        return dto;
    }
}
