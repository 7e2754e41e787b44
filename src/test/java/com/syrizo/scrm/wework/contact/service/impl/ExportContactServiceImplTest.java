/*
 * Tests the WeChat customer export end to end in the Spring Boot application. setUp logs in a user
 * bound to a new member id and inserts that member; relation builds one contact and its friend
 * relation for that member. The first test adds a remark mobile, a source log with plan and
 * channel, a stage and a follow record, runs the export, reads the written rows back through
 * ExportTestSupport and checks cells by header name with cell. It then checks task status and file
 * download; the second test checks the messages raised for a blank, unknown, running or failed
 * task.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.download;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.export;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.login;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.rows;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.uid;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;
import com.syrizo.scrm.dal.contactstage.mapper.WeworkContactStageMapper;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactMobile;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.wework.contact.dto.ExportTaskDto;
import com.syrizo.scrm.wework.contact.service.ExportContactService;
import com.syrizo.scrm.wework.contact.service.ExportService;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpServletResponse;

/** The WeChat customer export: the member's contacts with their source, stage and follow records; its task status and file download. */
@SpringBootTest(classes = Main.class)
class ExportContactServiceImplTest {
    @Autowired ExportService exportSupport;
    @Autowired ExportContactService contactExport;
    @Autowired ExportTaskMapper taskMapper;
    @Autowired BusinessCustomerMapper bizMapper;
    @Autowired UserMapper userMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired WeworkContactMapper contactMapper;
    @Autowired WeworkContactRelationMapper relationMapper;
    @Autowired WeworkContactMobileMapper mobileMapper;
    @Autowired WeworkContactLogMapper logMapper;
    @Autowired MarketingPlanMapper planMapper;
    @Autowired ChannelMapper channelMapper;
    @Autowired CustomerStageMapper stageMapper;
    @Autowired WeworkContactStageMapper contactStageMapper;
    @Autowired FollowRecordMapper followMapper;
    @Autowired RedisTemplate<String, Object> redis;
    @Value("${spring.redis.key.prefix}") String prefix;

    /**
     * u is the login returned by ExportTestSupport.login; weworkUserNum is the member's num, which
     * the source log, stage and follow record rows key on instead of the member's WeChat id.
     */
    CurrentUserInfo u;
    String weworkUserNum;

    @BeforeEach
    void setUp() {
        // The id is made first so that the same value goes both to login and to the member row,
        // tying the logged-in user to this member.
        String weworkUserId = "wu" + uid();
        u = login(bizMapper, userMapper, redis, prefix, weworkUserId);
        WeworkUser w = new WeworkUser();
        w.setBizId(u.getBizId());
        w.setCorpId(u.getCorpId());
        w.setWeworkUserId(weworkUserId);
        w.setNum("wn" + uid());
        w.setName("Teacher Wang");
        w.setIsDeleted(0);
        weworkUserMapper.insertSelective(w);
        weworkUserNum = w.getNum();
    }

    /**
     * zombie is stored as isZombieFans and addTime as epoch milliseconds; the remark is the name
     * plus " remark" and the unionid is "union-" plus the name, which the remark and UID columns
     * are expected to show; returns the contact's WeChat id so further rows can be attached.
     */
    String relation(String name, int zombie, long addTime) {
        String contactId = "wm" + uid();
        WeworkContact c = new WeworkContact();
        c.setBizId(u.getBizId());
        c.setCorpId(u.getCorpId());
        c.setContactId(contactId);
        c.setName(name);
        c.setUnionid("union-" + name);
        c.setIsDeleted(0);
        contactMapper.insertSelective(c);
        WeworkContactRelation r = new WeworkContactRelation();
        r.setBizId(u.getBizId());
        r.setCorpId(u.getCorpId());
        r.setWeworkUserId(u.getWeworkUserId());
        r.setContactId(contactId);
        r.setRemark(name + " remark");
        r.setAddWay(1);
        r.setAddTime(new Date(addTime));
        r.setIsZombieFans(zombie);
        r.setIsDeleted(0);
        relationMapper.insertSelective(r);
        return contactId;
    }

    /**
     * Finds a column by its header text in row 0 and takes that cell from the given row; when the
     * row is shorter than the column index, the result is null; head must be one of the header
     * cells.
     */
    static String cell(List<List<String>> rows, int row, String head) {
        int col = rows.get(0).indexOf(head);
        List<String> r = rows.get(row);
        return col < r.size() ? r.get(col) : null;
    }

    @Test
    void contactsWithSourcePlanStageAndFollowRecords() throws Exception {
        long now = System.currentTimeMillis();
        // Li Lei is added now and Han Mei a minute earlier as a zombie fan; the assertions expect
        // Li Lei in row 1 and Han Mei in row 2, so the newer relation comes first.
        String lei = relation("Li Lei", 0, now);
        relation("Han Mei", 1, now - 60_000);
        // Only Li Lei gets a remark mobile, source, stage and follow record; Han Mei's row checks
        // the plain relation fields.
        WeworkContactMobile m = new WeworkContactMobile();
        m.setBizId(u.getBizId());
        m.setCorpId(u.getCorpId());
        m.setWeworkUserId(u.getWeworkUserId());
        m.setContactId(lei);
        m.setRemarkMobile("13711112222");
        m.setIsDeleted(0);
        mobileMapper.insertSelective(m);
        MarketingPlan plan = new MarketingPlan();
        plan.setCorpId(u.getCorpId());
        plan.setName("Spring fair");
        plan.setType(1);
        // Plan type 1 is expected to appear in the source code type column as "渠道活码".
        planMapper.insertSelective(plan);
        Channel channel = new Channel();
        channel.setNum("c" + uid());
        channel.setName("Leaflets");
        channelMapper.insertSelective(channel);
        WeworkContactLog log = new WeworkContactLog();
        log.setCorpId(u.getCorpId());
        log.setWeworkUserNum(weworkUserNum);
        log.setContactId(lei);
        log.setPlanId(plan.getId());
        log.setChannelId(channel.getId());
        // The log links this contact and member num to the plan and the channel, which supply the
        // source name, source type and channel columns.
        logMapper.insertSelective(log);
        CustomerStage stage = new CustomerStage();
        stage.setBizId(u.getBizId());
        stage.setStageName("Signed");
        // The stage column is expected to show the stageValue "80", not the stage name.
        stage.setStageValue("80");
        stageMapper.insertSelective(stage);
        WeworkContactStage cs = new WeworkContactStage();
        cs.setCorpId(u.getCorpId());
        cs.setContactId(lei);
        cs.setWeworkUserNum(weworkUserNum);
        cs.setStageId(stage.getId());
        cs.setStatus(1);
        cs.setIsDeleted(0);
        contactStageMapper.insertSelective(cs);
        // The follow record's create time and the remark inside params.followInfo form the follow
        // column: "MM-dd: ", then CRLF, then the remark, giving "03-07: \r\ncalled".
        Date followed = DateUtil.getDate("2024-03-07 10:00:00", DateUtil.DATE_TIME_FORMAT);
        FollowRecord f = new FollowRecord();
        f.setCorpId(u.getCorpId());
        f.setWeworkUserNum(weworkUserNum);
        f.setWeworkContactId(lei);
        f.setParams("{\"followInfo\":{\"remark\":\"called\"}}");
        f.setCreateTime(followed);
        followMapper.insertSelective(f);

        // Export type 1 with empty params writes every relation of the member: the header row plus
        // two rows.
        ExportTask task = export(exportSupport, taskMapper, 1, "{}");
        List<List<String>> rows = rows(task);
        assertEquals(3, rows.size());
        assertEquals("Li Lei remark", cell(rows, 1, "备注名"));
        assertEquals("13711112222", cell(rows, 1, "企微备注手机号"));
        assertEquals("Spring fair", cell(rows, 1, "来源活码名称"));
        assertEquals("渠道活码", cell(rows, 1, "来源活码类型"));
        assertEquals("union-Li Lei", cell(rows, 1, "UID"));
        assertEquals("Teacher Wang", cell(rows, 1, "添加成员"));
        assertEquals("扫描二维码", cell(rows, 1, "添加方式"));
        assertEquals("Leaflets", cell(rows, 1, "渠道"));
        assertEquals("正常", cell(rows, 1, "好友状态"));
        assertEquals("80", cell(rows, 1, "客户阶段"));
        assertEquals("03-07: \r\ncalled", cell(rows, 1, "跟进记录"));
        // Han Mei's zombie flag 1 gives a friend-status label different from the one for Li Lei's
        // 0.
        assertEquals("Han Mei remark", cell(rows, 2, "备注名"));
        assertEquals("删除成员", cell(rows, 2, "好友状态"));

        // a page asked for is the only page written
        rows = rows(export(exportSupport, taskMapper, 1, "{\"pageDto\":{\"pageNum\":2,\"pageSize\":1}}"));
        // Page 2 of size 1 holds only the second relation in the same order, Han Mei, so the file
        // has the header plus one row.
        assertEquals(2, rows.size());
        assertEquals("Han Mei remark", cell(rows, 1, "备注名"));

        // The status is read for the first, unpaged task: a finished task reports status 2 with
        // its stored file path as the URL, and getExportFile writes the same bytes as downloading
        // that path directly.
        ExportTaskDto status = contactExport.getExportTaskStatus(task.getNum());
        assertEquals(2, status.getStatus());
        assertEquals(task.getFilePath(), status.getFileUrl());
        MockHttpServletResponse response = new MockHttpServletResponse();
        contactExport.getExportFile(task.getNum(), response);
        assertArrayEquals(download(task.getFilePath()), response.getContentAsByteArray());
    }

    @Test
    void statusAndFileOfMissingRunningOrFailedTasksAreRefused() {
        // Blank and unknown task numbers are refused with a BusinessException before any status is
        // read.
        assertEquals("任务id不能为空", assertThrows(BusinessException.class, () -> contactExport.getExportTaskStatus("")).getMessage());
        assertEquals("任务不存在", assertThrows(BusinessException.class, () -> contactExport.getExportTaskStatus("none" + uid())).getMessage());
        ExportTask task = new ExportTask();
        task.setNum("t" + uid());
        task.setCorpId(u.getCorpId());
        // A task with status 1 is still running, so getExportFile refuses it.
        task.setStatus(1);
        task.setIsDeleted(0);
        taskMapper.insertSelective(task);
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertEquals("任务正在进行中", assertThrows(BusinessException.class, () -> contactExport.getExportFile(task.getNum(), response)).getMessage());
        // Status 2 together with an error message is reported as status 4, so a stored error
        // overrides the finished state, and the file is refused as well.
        task.setStatus(2);
        task.setErrorMsg("创建文件失败");
        taskMapper.updateByPrimaryKeySelective(task);
        assertEquals(4, contactExport.getExportTaskStatus(task.getNum()).getStatus());
        assertEquals("获取导出文件失败", assertThrows(BusinessException.class, () -> contactExport.getExportFile(task.getNum(), response)).getMessage());
    }
}
