/*
 * Exports one conversation's archived messages through export type 5 and reads the resulting sheet
 * back as rows. A contact with a relation remark and three messages a second apart are put into
 * the message index. The export is then run with a request that names only image messages. The
 * sheet is still expected to hold just the two text messages, oldest first, with the member shown
 * as "me" and the contact by its remark. A second export that omits conversationId is expected to
 * finish with an error message and no file.
 */
package com.syrizo.scrm.chat.service.impl;

import static com.syrizo.scrm.chat.service.impl.ConversationServiceImplTest.archive;
import static com.syrizo.scrm.chat.service.impl.ConversationServiceImplTest.msg;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.export;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.utils.AutoCreateIndexUtil;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.wework.contact.service.ExportService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** ExportWeChatMsgServiceImpl ("wechatMsgExport", export type 5): a chat's archived text messages as a sheet. */
@SpringBootTest(classes = Main.class)
class ExportWeChatMsgServiceImplTest extends ContactTestSupport {
    @Autowired ExportService exportSupport;
    @Autowired ExportTaskMapper exportTaskMapper;
    @Autowired RestHighLevelClient es;
    @Autowired AutoCreateIndexUtil indexUtil;

    @Test
    void chatSheetListsTheTextMessagesOldestFirst() throws Exception {
        WeworkContact c = contact("Zhang San");
        WeworkContactRelation r = relate(me, c, new Date());
        r.setRemark("Zhang VIP");
        relationMapper.updateByPrimaryKeySelective(r);
        // Whole-second time a minute in the past: 1,700,000,123,456 ms becomes 1,700,000,123,000
        // and then 1,700,000,063,000, so t, t+1000 and t+2000 format to three distinct seconds in
        // order.
        long t = System.currentTimeMillis() / 1000 * 1000 - 60_000;
        String m = me.getWeworkUserId(), wm = c.getContactId();
        ChatMsg a = msg(corpId, biz.getId(), "external-" + uid(), t, "text", "hello", m, null, wm);
        // The image sits between the two texts in time, and the last message goes from the contact
        // back to the member; the expected rows show both directions belong to the conversation of
        // a.
        archive(es, indexUtil, a, msg(corpId, biz.getId(), "external-" + uid(), t + 1000, "image", null, wm, null, m),
                msg(corpId, biz.getId(), "external-" + uid(), t + 2000, "text", "bye", wm, null, m));

        // Whatever types the request names, only text is exported.
        List<List<String>> rows = rows(export(exportSupport, exportTaskMapper, 5, "{\"conversationId\":\"" + a.getConversationId()
                + "\",\"weworkUserId\":\"" + me.getNum() + "\",\"chatMsgTypes\":[\"image\"]}"));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Header row first, then one row per text message; the contact's sender cell is the remark
        // set above, not the contact's name.
        assertEquals(Arrays.asList(Arrays.asList("消息发送人", "聊天时间", "消息内容"), Arrays.asList("me", f.format(new Date(t)), "hello"),
                Arrays.asList("Zhang VIP", f.format(new Date(t + 2000)), "bye")), rows);

        // A request without its chat ends the task with the reason and no file.
        ExportTask failed = export(exportSupport, exportTaskMapper, 5, "{\"weworkUserId\":\"" + me.getNum() + "\"}");
        assertEquals("创建文件失败", failed.getErrorMsg());
        assertNull(failed.getFilePath());
    }
}
