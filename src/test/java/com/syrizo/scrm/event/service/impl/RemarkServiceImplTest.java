/*
 * Checks that adding a customer through an add-friend config's QR state renames the customer with
 * the member's remark format. One config is stored for the member, and onAddExternalContact is
 * then called twice on the same added-contact context: first under a different state, then under
 * the config's own state.
 */
package com.syrizo.scrm.event.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfig;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.service.RemarkService;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class RemarkServiceImplTest extends EventTestSupport {
    @Autowired RemarkService remarkService;
    @Autowired AddFriendConfigMapper addFriendConfigMapper;

    @Test
    void addedCustomerGetsTheMembersRemarkRendered() {
        WeworkContact c = contact("Li Lei");
        relate(me, c, new Date());
        AddFriendConfig cfg = new AddFriendConfig();
        cfg.setBizId(biz.getId());
        cfg.setCorpId(corpId);
        cfg.setWeworkUserNum(me.getNum());
        cfg.setQrcodeState("st" + uid());
        // Remark is on, limited to the config's own QR state (specified 1), with other add sources
        // off (use-other 0).
        cfg.setRemarkIsEnabled(1);
        cfg.setRemarkIsSpecified(1);
        cfg.setRemarkUseOther(0);
        // ${nickname} takes the contact's name and ${date} takes the event timestamp as yyMMdd, so
        // this contact's remark should read "Li Lei-" followed by six digits.
        cfg.setRemarkFormat("${nickname}-${date}");
        addFriendConfigMapper.insertSelective(cfg);

        ReplyContext ctx = addedMe(c.getContactId());
        // The timestamp is set here so the date the assertion formats is the same one the service
        // renders.
        ctx.setTimestamp(new Date());
        // Specified mode: an add through another state is not remarked unless other sources are on.
        ctx.setState("elsewhere");
        assertFalse(remarkService.onAddExternalContact());
        ctx.setState(cfg.getQrcodeState());
        assertTrue(remarkService.onAddExternalContact());
        // The remark is read back from the remote contact of this member, not from a local row.
        assertEquals("Li Lei-" + new SimpleDateFormat("yyMMdd").format(ctx.getTimestamp()), remoteRemark(me, c).path("remark").asText());
    }
}
