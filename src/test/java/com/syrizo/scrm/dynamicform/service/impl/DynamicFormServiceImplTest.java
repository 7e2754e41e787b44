/*
 * Drives the form service through a form's life: a draft with tags on option titles, release into
 * the default group with tags for visitors who open or submit, then listing, sharing and deletion.
 * Form status moves from 0 after add to 1 after release, and to 2 once a listing finds the
 * deadline passed. The open, submit, share and tag helpers come from FormTestSupport. form and
 * liveTitleTags read the tables directly, so tests check stored state as well as the service's
 * views.
 */
package com.syrizo.scrm.dynamicform.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.dynamicForm.dto.QueryFormListDto;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicForm;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormAccessLog;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormRelease;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormTitleTag;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormReleaseMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormTitleTagMapper;
import com.syrizo.scrm.dal.marketing.mapper.OauthShortUrlMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import com.syrizo.scrm.dynamicform.dto.DynamicFormDto;
import com.syrizo.scrm.dynamicform.dto.DynamicTitleTagDto;
import com.syrizo.scrm.dynamicform.dto.FormListItemDto;
import com.syrizo.scrm.dynamicform.dto.FormReleaseDto;
import com.syrizo.scrm.dynamicform.dto.ShareCardDto;
import com.syrizo.scrm.dynamicform.dto.SubmitCustomerRes;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Forms: drafted with tags on option titles, released into a group with tags for the visitors, shared by a member. */
@SpringBootTest(classes = Main.class)
class DynamicFormServiceImplTest extends FormTestSupport {
    @Autowired DynamicFormMapper formMapper;
    @Autowired DynamicFormReleaseMapper releaseMapper;
    @Autowired DynamicFormTitleTagMapper titleTagMapper;
    @Autowired OauthShortUrlMapper shortUrlMapper;

    @Test
    void aFormIsDraftedReleasedListedAndSharedAndTheSharerSeesWhoSubmitted() throws Exception {
        // The returned values are tag ids: t.get(0) is compared with a tag's id below.
        List<String> t = tags("表单" + uid(), "男客", "打开过", "提交过");
        DynamicFormDto draft = formDto("报名表", ele("mobile", "手机", 1, 1), ele("sex", "性别", 0, 0));
        // Choosing option 男 of the sex element is to give tag t0.
        draft.setTitleTags(Collections.singletonList(titleTag("sex", "男", t.get(0))));
        String num = formService.add(draft);
        assertEquals(0, (int) form(num).getStatus());
        DynamicTitleTagDto titleTag = formService.detail(id(num)).getTitleTags().get(0);
        // detail resolves the stored tag id into the tag's name, 男客.
        assertEquals(Arrays.asList("sex", "男", t.get(0), "男客"), Arrays.asList(titleTag.getType(), titleTag.getTitle(),
                titleTag.getTags().get(0).getId(), titleTag.getTags().get(0).getName()));

        FormReleaseDto release = releaseDto(num, defaultGroup());
        release.setAttachTag(1);
        release.setAccessTagIds(Collections.singletonList(t.get(1)));
        release.setSubmitTagIds(Collections.singletonList(t.get(2)));
        // release returns the form's num.
        assertEquals(num, formService.release(release));
        assertEquals(1, (int) form(num).getStatus());
        FormReleaseDto released = formService.getReleaseInfo(id(num));
        assertEquals(Collections.singletonList("打开过"), tagNames(released.getAccessTags()));
        assertEquals(Collections.singletonList("提交过"), tagNames(released.getSubmitTags()));

        QueryFormListDto query = new QueryFormListDto();
        query.setPageDto(new PageDto());
        FormListItemDto item = formService.list(query).get(0);
        // list writes the total count into the query's PageDto, which is why one is set first.
        assertEquals(1, (int) query.getPageDto().getCount());
        assertEquals(Arrays.asList(num, "默认分组", 1, 0, "operator"), Arrays.asList(item.getId(), item.getGroupName(), item.getStatus(),
                item.getClickCount(), item.getCreateBy()));
        // The listed tags are the release's access and submit tags; the title tag is not among
        // them.
        assertEquals(new HashSet<>(Arrays.asList("打开过", "提交过")), new HashSet<>(tagNames(item.getTags())));

        ShareCardDto card = formService.sidebarShare(id(num));
        String shareNum = share(num);
        assertEquals("报名表", card.getFormName());
        // The card url ends in a short-url code. That code and the one from share(num) resolve to
        // the same origin url, so both links reach the same page.
        assertEquals(shortUrlMapper.getByShortUrl(shareNum).getOriginUrl(), shortUrlMapper.getByShortUrl(card.getUrl()
                .substring(card.getUrl().lastIndexOf('/') + 1)).getOriginUrl());
        assertEquals(card.getUrl(), formService.share(id(num)));

        WeworkContact friend = contact("Li Lei");
        friend.setCorpName("Acme");
        weworkContactMapper.updateByPrimaryKeySelective(friend);
        relate(me, friend, new Date());
        // The friend opens with its contact id and submits; the second visitor below only opens.
        submit(open(shareNum, "v" + uid(), friend.getContactId(), "Li", "127.0.0.1").getNum(), "mobile", "13800000000", "sex", "男");
        open(shareNum, "v" + uid(), null, "只看看", "127.0.0.1");
        // Looked up by the share's num, only the visitor who submitted is listed; isFriend is 1
        // because relate made the friend a contact of me.
        SubmitCustomerRes submitted = formService.submitCustomerList(id(shareNum));
        assertEquals("报名表", submitted.getFormName());
        assertEquals(1, submitted.getSubmitCustomers().size());
        assertEquals(Arrays.asList("Li", friend.getContactId(), "Acme", 1), Arrays.asList(submitted.getSubmitCustomers().get(0).getNickname(),
                submitted.getSubmitCustomers().get(0).getContactId(), submitted.getSubmitCustomers().get(0).getCorpName(),
                submitted.getSubmitCustomers().get(0).getIsFriend()));
    }

    @Test
    void aReleasedFormKeepsItsElementsAndItsTagsFollowEachChange() {
        List<String> t = tags("表单" + uid(), "a", "b", "c");
        DynamicFormDto dto = formDto("问卷", ele("name", "姓名", 1, 0), ele("city", "城市", 0, 0));
        dto.setTitleTags(Collections.singletonList(titleTag("city", "北京", t.get(0))));
        String num = formService.add(dto);
        // Sharing from the sidebar is refused while the form is still a draft.
        assertThrows(BusinessException.class, () -> formService.sidebarShare(id(num)));
        dto.setId(num);
        dto.setFormStruct(Collections.singletonList(ele("name", "姓名", 1, 0)));
        // Before release, an element (city) can be dropped.
        formService.mod(dto);

        FormReleaseDto release = releaseDto(num, defaultGroup());
        release.setAttachTag(1);
        release.setAccessTagIds(Arrays.asList(t.get(0), t.get(1)));
        formService.release(release);
        release.setAccessTagIds(Arrays.asList(t.get(1), t.get(2)));
        // A second release replaces the access tags rather than adding to them: {a, b} then {b, c}
        // leaves b and c.
        formService.release(release);
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), new HashSet<>(tagNames(formService.getReleaseInfo(id(num)).getAccessTags())));

        dto.setFormStruct(Collections.singletonList(ele("mobile", "手机", 1, 0)));
        // Once the form is released, dropping the name element is refused; keeping it and adding
        // mobile is accepted.
        assertThrows(BusinessException.class, () -> formService.mod(dto));
        dto.setFormStruct(Arrays.asList(ele("name", "姓名", 1, 0), ele("mobile", "手机", 1, 0)));
        dto.setName("新问卷");
        dto.setTitleTags(Collections.singletonList(titleTag("name", "张三", t.get(2))));
        formService.mod(dto);
        assertEquals("新问卷", form(num).getName());
        // The new title-tag list replaces the old one, so city's tag t0 is gone.
        assertEquals(Collections.singletonList(t.get(2)), liveTitleTags(num));

        formService.del(id(num));
        assertNull(formService.detail(id(num)));
        // Deleting also removes the form's title tags, and the form no longer appears in the list.
        assertEquals(Collections.emptyList(), liveTitleTags(num));
        assertEquals(Collections.emptyList(), formService.list(new QueryFormListDto()));
    }

    @Test
    void aFormPastItsDeadlineEndsAndNoLongerOpens() throws Exception {
        String num = formService.add(formDto("限时", ele("name", "姓名", 1, 0)));
        FormReleaseDto release = releaseDto(num, defaultGroup());
        release.setValidType(1);
        // Valid type 1 with a deadline a day ahead, so the first open succeeds.
        release.setDeadline(new Date(System.currentTimeMillis() + 86_400_000L));
        formService.release(release);
        String shareNum = share(num);
        open(shareNum, "v" + uid(), null, "n", "127.0.0.1");

        DynamicFormRelease row = new DynamicFormRelease();
        row.setDynamicFormNum(num);
        row = releaseMapper.selectOne(row);
        // The deadline is moved a day into the past directly in the table, without going through
        // the service.
        row.setDeadline(new Date(System.currentTimeMillis() - 86_400_000L));
        releaseMapper.updateByPrimaryKeySelective(row);
        // listing ends the forms past their deadline
        assertEquals(2, (int) formService.list(new QueryFormListDto()).get(0).getStatus());
        // Status 2 is stored in the table, not only shown in the listing.
        assertEquals(2, (int) form(num).getStatus());
        // Opening an ended form raises BusinessException.
        assertThrows(BusinessException.class, () -> open(shareNum, "v" + uid(), null, "n", "127.0.0.1"));
    }

    DynamicForm form(String num) {
        DynamicForm f = new DynamicForm();
        f.setNum(num);
        return formMapper.selectOne(f);
    }

    List<String> liveTitleTags(String num) {
        // Scoped by the business and the form num; returns only the tag ids.
        return titleTagMapper.queryTagsByNum(biz.getId(), num).stream().map(DynamicFormTitleTag::getTagId).collect(Collectors.toList());
    }

    static List<String> tagNames(List<WeworkTagDto> tags) {
        return tags.stream().map(WeworkTagDto::getName).collect(Collectors.toList());
    }
}
