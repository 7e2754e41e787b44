/*
 * Checks the attach-tag service for a new customer of member "me". The test stores an add-friend
 * config with attaching switched on and lists every tag of a new group under it. It then deletes
 * the second tag from the tag table and runs the service twice on the same context: first with a
 * state, which is refused, then without one.
 */
package com.syrizo.scrm.event.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfig;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfigTag;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigMapper;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigTagMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.service.AttachTagService;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class AttachTagServiceImplTest extends EventTestSupport {
    @Autowired AttachTagService attachTagService;
    @Autowired AddFriendConfigMapper addFriendConfigMapper;
    @Autowired AddFriendConfigTagMapper addFriendConfigTagMapper;
    @Autowired WeworkTagMapper weworkTagMapper;

    @Test
    void newCustomerGetsTheMembersLiveTagsOnlyWhenTheSourceFits() {
        List<String> t = tags("Src", "new", "gone");
        WeworkContact c = contact("Li Lei");
        // The contact is related to "me" before the add, as it would be after a real add.
        relate(me, c, new Date());
        AddFriendConfig cfg = new AddFriendConfig();
        cfg.setBizId(biz.getId());
        cfg.setCorpId(corpId);
        cfg.setWeworkUserNum(me.getNum());
        cfg.setAttachTagIsEnabled(1);
        // These switch values are the ones this test pairs with tags being attached to an add that
        // has no state.
        cfg.setAttachTagIsSpecified(0);
        cfg.setAttachTagUseOther(1);
        addFriendConfigMapper.insertSelective(cfg);
        for (String id : t) {
            AddFriendConfigTag tag = new AddFriendConfigTag();
            tag.setBizId(biz.getId());
            tag.setCorpId(corpId);
            tag.setWeworkUserNum(me.getNum());
            tag.setTagId(id);
            tag.setIsDeleted(0);
            addFriendConfigTagMapper.insertSelective(tag);
        }
        // The config still lists this tag, but it is gone from the tag table, so the result must
        // leave it out.
        weworkTagMapper.delWeworkTagByTagId(biz.getId(), corpId, Collections.singletonList(t.get(1)), null);

        // addedMe() resets the context and sets member, member num and contact, as an add by this
        // customer would.
        ReplyContext ctx = addedMe(c.getContactId());
        ctx.setState("someqrcode");
        // With a state set, the service answers false; no tags are checked on this call.
        assertFalse(attachTagService.onAddExternalContact());
        ctx.setState(null);
        assertTrue(attachTagService.onAddExternalContact());
        // Only the first tag remains, because the second was deleted from the tag table above.
        assertEquals(Collections.singletonList(t.get(0)), remoteTags(me, c));
    }
}
