/*
 * Tests the spread-code export, type 6, in the application. setUp logs in a user and uploads one
 * small PNG to object storage, and every channel and staff row here uses its URL as the QR code.
 * material, spreadChannel and staff insert a marketing material, a channel bound to it and staff
 * codes under that channel; json builds the export params that name the material by its num. One
 * test checks the name column and the number of embedded pictures; the other checks the error
 * messages stored on the task when the export cannot run.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.download;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.export;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.login;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.rows;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.component.AliyunOss;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterial;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannel;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannelStaff;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelStaffMapper;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.wework.contact.service.ExportService;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The spread-code export: a QR image per channel of a marketing material, and one per staff member of each channel. */
@SpringBootTest(classes = Main.class)
class ExportSpreadCodeServiceImplTest {
    @Autowired ExportService exportSupport;
    @Autowired ExportTaskMapper taskMapper;
    @Autowired BusinessCustomerMapper bizMapper;
    @Autowired UserMapper userMapper;
    @Autowired RedisTemplate<String, Object> redis;
    @Autowired AppletMarketingMaterialMapper materialMapper;
    @Autowired AppletSpreadChannelMapper spreadChannelMapper;
    @Autowired AppletSpreadChannelStaffMapper staffMapper;
    @Autowired ChannelMapper channelMapper;
    @Autowired AliyunOss aliyunOss;
    @Value("${spring.redis.key.prefix}") String prefix;

    CurrentUserInfo u;
    String qrcode;

    @BeforeEach
    void setUp() throws Exception {
        u = login(bizMapper, userMapper, redis, prefix, null);
        // A 4 by 4 RGB image is enough for the export to fetch and embed; the temporary file is
        // deleted after upload and only the returned URL is kept.
        File png = File.createTempFile("qrcode", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        qrcode = aliyunOss.uploadFile("qr", png, uid() + ".png");
        Files.delete(png.toPath());
    }

    AppletMarketingMaterial material() {
        AppletMarketingMaterial m = new AppletMarketingMaterial();
        m.setNum("m" + uid());
        m.setBizId(u.getBizId());
        materialMapper.insertSelective(m);
        return m;
    }

    AppletSpreadChannel spreadChannel(AppletMarketingMaterial m, String channelName) {
        // The spread channel points to the channel by its num, not its row id, and the channel's
        // name is what the export shows for it.
        Channel c = new Channel();
        c.setNum("c" + uid());
        c.setBizId(u.getBizId());
        c.setName(channelName);
        c.setIsDeleted(0);
        channelMapper.insertSelective(c);
        AppletSpreadChannel s = new AppletSpreadChannel();
        s.setBizId(u.getBizId());
        s.setMaterialId(m.getId());
        s.setChannelId(c.getNum());
        s.setQrcodeUrl(qrcode);
        spreadChannelMapper.insertSelective(s);
        return s;
    }

    /**
     * The test below expects type 1 to show the name of the user whose num is userId, and type 2
     * to show userId as it is.
     */
    void staff(AppletSpreadChannel s, int type, String userId) {
        AppletSpreadChannelStaff st = new AppletSpreadChannelStaff();
        st.setBizId(u.getBizId());
        st.setMaterialId(s.getMaterialId());
        st.setSpreadChannelId(s.getId());
        st.setStaffType(type);
        st.setUserId(userId);
        st.setQrcodeUrl(qrcode);
        staffMapper.insertSelective(st);
    }

    /**
     * The material is named by its num, not its row id.
     */
    String json(AppletMarketingMaterial m) {
        return "{\"materialId\":\"" + m.getNum() + "\"}";
    }

    @Test
    void channelAndStaffCodesAreNamedAndPictured() throws Exception {
        AppletMarketingMaterial m = material();
        AppletSpreadChannel s = spreadChannel(m, "Fair");
        staff(s, 1, u.getNum());
        staff(s, 2, "guest");
        ExportTask task = export(exportSupport, taskMapper, 6, json(m));
        // First cell of each row, or null for an empty row: the header, then the channel name,
        // then the channel name, an underscore and the staff name for each staff code.
        List<String> names = rows(task).stream().map(r -> r.isEmpty() ? null : r.get(0)).collect(Collectors.toList());
        assertEquals(Arrays.asList("名称", "Fair", "Fair_" + u.getName(), "Fair_guest"), names);
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(download(task.getFilePath())))) {
            // One picture per code: the channel's own code and the codes of its two staff.
            assertEquals(3, book.getAllPictures().size());
        }
    }

    @Test
    void missingUnknownUncodedOrTooManyCodesFailTheTask() throws Exception {
        // These failures are not thrown; each finished task carries its message in errorMsg.
        assertEquals("资料id参数不能为空", export(exportSupport, taskMapper, 6, "{}").getErrorMsg());
        assertEquals("资料id参数不合法", export(exportSupport, taskMapper, 6, "{\"materialId\":\"none\"}").getErrorMsg());
        AppletMarketingMaterial m = material();
        // A material with no spread channel has no codes to export.
        assertEquals("还未新建推广码", export(exportSupport, taskMapper, 6, json(m)).getErrorMsg());
        // a channel that is not asked for is left out
        AppletSpreadChannel s = spreadChannel(m, "Fair");
        String other = "{\"materialId\":\"" + m.getNum() + "\",\"channelIds\":[\"nope\"]}";
        // channelIds holding only the unknown num "nope" filters away the single channel, giving
        // the same no-code message.
        assertEquals("还未新建推广码", export(exportSupport, taskMapper, 6, other).getErrorMsg());
        // 1000 staff codes plus the channel's own code make 1001, one over the limit.
        for (int i = 0; i < 1000; i++) {
            staff(s, 2, "guest" + i);
        }
        ExportTask tooMany = export(exportSupport, taskMapper, 6, json(m));
        assertEquals("要下载的推广码数量超过1000", tooMany.getErrorMsg());
        // The over-limit task stores no file path.
        assertNull(tooMany.getFilePath());
    }
}
