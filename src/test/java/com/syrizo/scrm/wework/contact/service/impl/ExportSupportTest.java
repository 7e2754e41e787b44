package com.syrizo.scrm.wework.contact.service.impl;

import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.export;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.ExportTaskStatus;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.wework.contact.dto.ExportQueryDto;
import com.syrizo.scrm.wework.contact.dto.ExportReqDto;
import com.syrizo.scrm.wework.contact.dto.ExportTaskDto;
import com.syrizo.scrm.wework.contact.service.ExportService;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The export flow every export bean shares (AbstractExportService behind ExportSupport): task row, file name, unread count, task list. */
@SpringBootTest(classes = Main.class)
class ExportSupportTest {
    @Autowired ExportService exportSupport;
    @Autowired ExportTaskMapper taskMapper;
    @Autowired BusinessCustomerMapper bizMapper;
    @Autowired UserMapper userMapper;
    @Autowired RedisTemplate<String, Object> redis;
    @Value("${spring.redis.key.prefix}") String prefix;

    @Test
    void exportsAreRecordedNumberedCountedAndListed() throws Exception {
        CurrentUserInfo u = login(bizMapper, userMapper, redis, prefix, null);
        ExportTask first = export(exportSupport, taskMapper, 20, "{}");
        ExportTask second = export(exportSupport, taskMapper, 20, "{}");
        assertEquals(u.getBizId(), first.getBizId());
        assertEquals(u.getCorpId(), first.getCorpId());
        assertEquals(u.getId(), first.getCreateBy());
        assertNull(first.getErrorMsg());
        String day = DateUtil.getCurDate("yyyy-MM-dd");
        assertTrue(first.getFilePath().endsWith("/网商银行交易明细导出" + day + "0001.xlsx"), first.getFilePath());
        assertTrue(second.getFilePath().endsWith("/网商银行交易明细导出" + day + "0002.xlsx"), second.getFilePath());
        // a dorm export without its page fails: the task ends with the reason and no file
        ExportTask failed = export(exportSupport, taskMapper, 14, "{}");
        assertEquals("创建文件失败", failed.getErrorMsg());
        assertNull(failed.getFilePath());
        assertEquals(3L, exportSupport.queryUnReadExportCount());

        List<ExportTaskDto> all = exportSupport.getExportTaskList(new ExportQueryDto());
        assertEquals(3, all.size());
        assertEquals(failed.getNum(), all.get(0).getId());
        assertEquals(ExportTaskStatus.TASK_FAIL.getValue(), all.get(0).getStatus());
        assertEquals("创建文件失败", all.get(0).getErrorMsg());
        ExportTaskDto done = all.get(1);
        assertEquals(second.getNum(), done.getId());
        assertEquals(ExportTaskStatus.TASK_SUCCESS.getValue(), done.getStatus());
        assertEquals("网商银行交易明细导出", done.getTypeStr());
        assertEquals(second.getFilePath(), done.getFileUrl());
        assertEquals("网商银行交易明细导出" + day + "0002.xlsx", done.getFileName());
        ExportQueryDto byType = new ExportQueryDto();
        byType.setType(14);
        assertEquals(1, exportSupport.getExportTaskList(byType).size());

        exportSupport.removeUnReadCount();
        assertEquals(0L, exportSupport.queryUnReadExportCount());
    }

    @Test
    void anExportThatFailsToStartEndsFailed() throws Exception {
        login(bizMapper, userMapper, redis, prefix, null);
        // contact export parameters that are not JSON
        ExportTask failed = export(exportSupport, taskMapper, 1, "tags");
        assertEquals("创建文件失败", failed.getErrorMsg());
        assertEquals(ExportTaskStatus.TASK_FAIL.getValue(), exportSupport.getExportTaskList(new ExportQueryDto()).get(0).getStatus());
    }

    @Test
    void requestsWithoutTypeJsonOrExporterAreRefused() {
        CurrentUserInfo u = login(bizMapper, userMapper, redis, prefix, null);
        ExportReqDto req = new ExportReqDto();
        req.setJson("{}");
        assertThrows(IllegalArgumentException.class, () -> exportSupport.export(req));
        req.setType(20);
        req.setJson(" ");
        assertThrows(IllegalArgumentException.class, () -> exportSupport.export(req));
        req.setJson("{}");
        // an unknown code
        req.setType(99);
        assertEquals("not support type", assertThrows(IllegalArgumentException.class, () -> exportSupport.export(req)).getMessage());
        ExportQueryDto q = new ExportQueryDto();
        q.setType(99);
        assertThrows(IllegalArgumentException.class, () -> exportSupport.getExportTaskList(q));
        ExportTask probe = new ExportTask();
        probe.setCorpId(u.getCorpId());
        assertEquals(0, taskMapper.selectCount(probe));
    }
}
