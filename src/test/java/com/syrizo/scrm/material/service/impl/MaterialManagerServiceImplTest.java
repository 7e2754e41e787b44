/*
 * Runs MaterialManagerService against a Spring Boot context started from Main. It uploads real
 * files through AliyunOss and reads the bytes back from the WeChat Work media endpoint at
 * qyapi.api.url. Each test instance logs in a user of its own business and corp, and authorize
 * inserts the corp's customized-app token. The badRequestsAndCorpsWithoutTheAppUploadNothing test
 * shows that without this token nothing is uploaded or stored. add links files to a business item
 * (fkId, fkType 1) for a time window, and upload records are shared by URL within a corp. query,
 * mod and delete then work on those links, while refreshMaterial and getMediaId renew uploads
 * whose expiry has passed. The rows of each test are found again by corpId and fkId.
 */
package com.syrizo.scrm.material.service.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.wework.sdk.exception.WeworkException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.component.AliyunOss;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.material.entity.MaterialManage;
import com.syrizo.scrm.dal.material.entity.WeworkUploadMaterial;
import com.syrizo.scrm.dal.material.mapper.MaterialManageMapper;
import com.syrizo.scrm.dal.material.mapper.WeworkUploadMaterialMapper;
import com.syrizo.scrm.material.dto.request.AddMaterialReqDto;
import com.syrizo.scrm.material.dto.request.DelMaterialReqDto;
import com.syrizo.scrm.material.dto.request.MaterialReqDto;
import com.syrizo.scrm.material.dto.request.ModMaterialReqDto;
import com.syrizo.scrm.material.dto.request.QueryMaterialReqDto;
import com.syrizo.scrm.material.dto.response.MaterialListRespDto;
import com.syrizo.scrm.material.dto.response.MaterialRespDto;
import com.syrizo.scrm.material.service.MaterialManagerService;
import com.syrizo.scrm.token.service.CustomizedTokenService;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.client.RestTemplate;

/** Materials of a business item uploaded to WeChat Work (media stand-in) from their URLs, kept, refreshed and deleted. */
@SpringBootTest(classes = Main.class)
class MaterialManagerServiceImplTest {
    @Autowired MaterialManagerService service;
    @Autowired AliyunOss aliyunOss;
    @Autowired CustomizedTokenService tokenService;
    @Autowired CorpCustomizedTokenMapper tokenMapper;
    @Autowired MaterialManageMapper manageMapper;
    @Autowired WeworkUploadMaterialMapper uploadMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${qyapi.customized.id}") String customizedId;
    @Value("${qyapi.api.url}") String apiUrl;

    /**
     * JUnit creates a new instance for each test method by default, so every test gets its own
     * uid, corp and business.
     */
    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    final String corpId = "wwmt" + uid;
    /**
     * The remainder of the UUID's high bits by 1e9 lies strictly between -1e9 and 1e9, so its
     * absolute value is 0 to 999,999,999. fk ids such as bizId + 10 stay distinct per test.
     */
    final long bizId = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000L);
    final long day = TimeUnit.DAYS.toMillis(1);
    /**
     * Taken once per instance. Every time window and expiry check in a test is measured from this
     * value.
     */
    final long now = System.currentTimeMillis();

    @BeforeEach
    void login() {
        CurrentUserInfo user = new CurrentUserInfo();
        // The logged-in user's id is derived from bizId, so it is not shared with other tests.
        user.setId(bizId + 1);
        user.setBizId(bizId);
        user.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, user);
    }

    /**
     * Authorizes the corp with the configured customized suite id, a permanent code, agent 1000002
     * and isAuth 1. tokenService.getAgentAccessToken in media depends on this row.
     */
    void authorize() {
        CorpCustomizedToken t = new CorpCustomizedToken();
        t.setBizId(bizId);
        t.setCorpId(corpId);
        t.setSuiteId(customizedId);
        t.setPermanentCode("permanent-" + uid);
        t.setAgentId(1000002);
        t.setIsAuth(1);
        tokenMapper.insertSelective(t);
    }

    /** A file on the OSS stand-in; answers its URL. */
    String file(String name, byte[] data) throws Exception {
        // The name is used as the temp file's suffix. The file is deleted in finally even when the
        // upload throws.
        File f = File.createTempFile("mat", name);
        Files.write(f.toPath(), data);
        try {
            // The object name starts with uid, so two tests uploading "a.png" get different URLs.
            return aliyunOss.uploadFile("material", f, uid + name);
        } finally {
            f.delete();
        }
    }

    /**
     * Downloads the media with the corp's agent access token. The URI template fills {t} and {m}
     * in order from the trailing arguments.
     */
    byte[] media(String mediaId) {
        return new RestTemplate().getForObject(apiUrl + "/cgi-bin/media/get?access_token={t}&media_id={m}", byte[].class,
                tokenService.getAgentAccessToken(corpId), mediaId);
    }

    static MaterialReqDto material(String type, String url, String name) {
        MaterialReqDto m = new MaterialReqDto();
        m.setType(type);
        m.setFileUrl(url);
        m.setFileName(name);
        return m;
    }

    static AddMaterialReqDto add(long fkId, long start, long end, MaterialReqDto... materials) {
        AddMaterialReqDto req = new AddMaterialReqDto();
        req.setFkId(fkId);
        req.setFkType(1);
        req.setStartTime(new Date(start));
        req.setEndTime(new Date(end));
        // No materials give an empty list. badRequestsAndCorpsWithoutTheAppUploadNothing shows
        // that add refuses such a request.
        req.setMaterialReqDtoList(materials.length == 0 ? Collections.emptyList() : Arrays.asList(materials));
        return req;
    }

    static QueryMaterialReqDto fk(long fkId) {
        QueryMaterialReqDto q = new QueryMaterialReqDto();
        q.setFkId(fkId);
        q.setFkType(1);
        return q;
    }

    /**
     * The probe sets only corpId, so the helper counts every upload record of this test's corp.
     */
    List<WeworkUploadMaterial> uploads() {
        WeworkUploadMaterial probe = new WeworkUploadMaterial();
        probe.setCorpId(corpId);
        return uploadMapper.select(probe);
    }

    /**
     * The probe also sets isDeleted 0, so deleted links no longer count.
     */
    List<MaterialManage> manages(long fkId) {
        MaterialManage probe = new MaterialManage();
        probe.setCorpId(corpId);
        probe.setFkId(fkId);
        probe.setIsDeleted(0);
        return manageMapper.select(probe);
    }

    @Test
    void addedMaterialIsUploadedOnceQueriedMovedAndDeleted() throws Exception {
        authorize();
        byte[] png = ("png-" + uid).getBytes(StandardCharsets.UTF_8);
        String url = file("a.png", png);
        // Two business items of the same business, used to show that one upload serves both.
        long fk1 = bizId + 10, fk2 = bizId + 11;

        service.add(add(fk1, now - day, now + day, material("image", url, "封面.png")));
        List<WeworkUploadMaterial> uploads = uploads();
        assertEquals(1, uploads.size());
        WeworkUploadMaterial upload = uploads.get(0);
        assertEquals("封面.png", upload.getFileName());
        // The recorded expiry is about two days after now, give or take a minute, even though the
        // item's window ends one day after now.
        assertTrue(Math.abs(upload.getExpireTime().getTime() - (now + 2 * day)) < 60_000);
        // The bytes behind the media id equal the file uploaded to OSS, so the upload really
        // reached WeChat Work.
        assertArrayEquals(png, media(upload.getMediaId()));

        // Adding the same URL again to fk1 leaves one link. Adding it to fk2 makes a second link
        // that points at the same upload record.
        service.add(add(fk1, now - day, now + day, material("image", url, "封面.png")));
        service.add(add(fk2, now - day, now + day, material("image", url, "封面.png")));
        assertEquals(1, uploads().size());
        assertEquals(1, manages(fk1).size());
        assertEquals(upload.getId(), manages(fk2).get(0).getMaterialId());

        // query takes a list of fk keys and answers one entry per item, holding the media id and
        // original URL of each file.
        List<MaterialListRespDto> found = service.query(bizId, corpId, Collections.singletonList(fk(fk1)));
        assertEquals(1, found.size());
        assertEquals(fk1, found.get(0).getFkId());
        MaterialRespDto resp = found.get(0).getMaterialReqDtoList().get(0);
        assertEquals(upload.getMediaId(), resp.getMediaId());
        assertEquals(url, resp.getFileUrl());

        // mod carries only fkId, fkType and the new window. It moves fk1's end time to three days
        // after now, while fk2 keeps its end one day after now, within two seconds.
        ModMaterialReqDto mod = new ModMaterialReqDto();
        mod.setFkId(fk1);
        mod.setFkType(1);
        mod.setStartTime(new Date(now + day));
        mod.setEndTime(new Date(now + 3 * day));
        service.mod(mod);
        MaterialManage moved = manages(fk1).get(0);
        assertTrue(Math.abs(moved.getEndTime().getTime() - (now + 3 * day)) < 2_000);
        assertTrue(Math.abs(manages(fk2).get(0).getEndTime().getTime() - (now + day)) < 2_000);

        DelMaterialReqDto del = new DelMaterialReqDto();
        del.setFkId(fk1);
        del.setFkType(1);
        // A URL that fk1 never had deletes nothing.
        del.setMaterialReqDtoList(Collections.singletonList(material("image", "http://other/" + uid, null)));
        service.delete(del);
        assertEquals(1, manages(fk1).size());
        // Deleting fk1's own URL removes its last file, and query then has nothing for fk1.
        del.setMaterialReqDtoList(Collections.singletonList(material("image", url, null)));
        service.delete(del);
        assertTrue(service.query(bizId, corpId, Collections.singletonList(fk(fk1))).isEmpty());
        del.setFkId(fk2);
        // A null material list deletes every link of fk2.
        del.setMaterialReqDtoList(null);
        service.delete(del);
        assertTrue(manages(fk2).isEmpty());
    }

    @Test
    void expiredMaterialStillInUseIsUploadedAgain() throws Exception {
        authorize();
        String inUse = file("b.png", ("b" + uid).getBytes(StandardCharsets.UTF_8));
        String ended = file("c.png", ("c" + uid).getBytes(StandardCharsets.UTF_8));
        // This window ends tomorrow, so the material is still in use.
        service.add(add(bizId + 20, now - day, now + day, material("image", inUse, null)));
        // This window ended yesterday, so the material is no longer in use.
        service.add(add(bizId + 21, now - 3 * day, now - day, material("image", ended, null)));
        // Both upload records are set to have expired a minute ago, so refreshMaterial has to
        // choose between them by window alone.
        for (WeworkUploadMaterial m : uploads()) {
            m.setExpireTime(new Date(now - 60_000));
            uploadMapper.updateByPrimaryKeySelective(m);
        }
        // Snapshot of the records before the refresh, compared one by one below.
        List<WeworkUploadMaterial> before = uploads();

        service.refreshMaterial();

        for (WeworkUploadMaterial old : before) {
            WeworkUploadMaterial cur = uploadMapper.selectByPrimaryKey(old.getId());
            // The in-use file gets a new media id, an expiry more than a day ahead and the same
            // bytes. The ended file keeps its old id and stays expired.
            if (old.getFileUrl().equals(inUse)) {
                assertNotEquals(old.getMediaId(), cur.getMediaId());
                assertTrue(cur.getExpireTime().getTime() > System.currentTimeMillis() + day);
                assertArrayEquals(("b" + uid).getBytes(StandardCharsets.UTF_8), media(cur.getMediaId()));
            } else {
                assertEquals(old.getMediaId(), cur.getMediaId());
                assertTrue(cur.getExpireTime().before(new Date()));
            }
        }
    }

    @Test
    void mediaIdIsUploadedOnceThenAnsweredFromItsLog() throws Exception {
        authorize();
        byte[] pdf = ("pdf-" + uid).getBytes(StandardCharsets.UTF_8);
        String url = file("d.pdf", pdf);
        // The first call uploads and records the file.
        String mediaId = service.getMediaId(bizId, corpId, url, "file");
        assertArrayEquals(pdf, media(mediaId));
        // The second call answers from that record, with no second upload.
        assertEquals(mediaId, service.getMediaId(bizId, corpId, url, "file"));
        assertEquals(1, uploads().size());

        WeworkUploadMaterial logged = uploads().get(0);
        logged.setExpireTime(new Date(now - 1000));
        uploadMapper.updateByPrimaryKeySelective(logged);
        // Once the record has expired, the overload with a file name uploads again. It adds a
        // second record instead of rewriting the first, so there are two rows.
        String renewed = service.getMediaId(bizId, corpId, url, "report.pdf", "file");
        assertNotEquals(mediaId, renewed);
        assertEquals(2, uploads().size());

        File poster = File.createTempFile("poster", ".png");
        Files.write(poster.toPath(), pdf);
        String billboard = service.getBillboardMediaId(bizId, corpId, "poster://" + uid, "image", poster);
        poster.delete();
        assertArrayEquals(pdf, media(billboard));
        // The temp file was deleted before this call, and the same id comes back as before.
        assertEquals(billboard, service.getBillboardMediaId(bizId, corpId, "poster://" + uid, "image", poster));
    }

    @Test
    void badRequestsAndCorpsWithoutTheAppUploadNothing() throws Exception {
        // Runs before authorize, so the corp has no token during the first part of the test.
        String url = file("e.png", ("e" + uid).getBytes(StandardCharsets.UTF_8));
        long fk = bizId + 30;
        // Start equal to end is refused, as are no materials, an empty file URL and an empty query
        // list.
        assertThrows(IllegalArgumentException.class, () -> service.add(add(fk, now, now, material("image", url, null))));
        assertThrows(IllegalArgumentException.class, () -> service.add(add(fk, now, now + day)));
        assertThrows(IllegalArgumentException.class, () -> service.add(add(fk, now, now + day, material("image", "", null))));
        assertThrows(IllegalArgumentException.class, () -> service.query(bizId, corpId, Collections.emptyList()));

        // A valid request for a corp without the token stores neither an upload nor a link, and
        // getMediaId answers null.
        service.add(add(fk, now, now + day, material("image", url, null)));
        assertTrue(uploads().isEmpty());
        assertTrue(manages(fk).isEmpty());
        assertNull(service.getMediaId(bizId, corpId, url, "image"));

        authorize();
        // With the token in place, an unknown media type reaches the API. Its error code is
        // carried on the WeworkException, and no upload is recorded.
        WeworkException e = assertThrows(WeworkException.class, () -> service.getMediaId(bizId, corpId, url, "bogus"));
        assertEquals(40004, e.getErrorCode());
        assertTrue(uploads().isEmpty());
    }
}
