/*
 * Tests two outside calls. The first is bjy API posts routed to the site stored in a corp's
 * meeting setting. The second is STS credentials from the upload service used for direct OSS
 * writes. The first test seeds a meeting setting, walks one goods item through add, edit and
 * delete, adds keywords, and checks the empty-URL and unknown-corp paths. The second uploads and
 * reads back an object with the issued credentials, then shows the same key pair refused once the
 * security token is replaced.
 */
package com.syrizo.scrm.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyuncs.auth.sts.AssumeRoleResponse;
import com.fasterxml.jackson.core.type.TypeReference;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.RestfulResult;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.CommonBjyApiService;
import com.syrizo.scrm.common.service.CommonUploadService;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** Baijiacloud calls on the corp's own live site, and STS credentials for direct OSS uploads, against the stand-ins. */
@SpringBootTest(classes = Main.class)
class OutsideApiJobsTest {
    @Autowired CommonBjyApiService bjy;
    @Autowired PlaceHolderService urls;
    @Autowired MeetingSettingMapper meetingSettingMapper;
    @Autowired CommonUploadService uploadService;
    @Value("${aliyun.oss.endpoint}") String ossEndpoint;
    @Value("${aliyun.oss.bucketName}") String bucket;

    @Test
    void bjyGoodsAndKeywordsOnTheCorpsSite() {
        String corp = "corp" + UUID.randomUUID();
        MeetingSetting setting = new MeetingSetting();
        setting.setCorpId(corp);
        // The service finds the site, id and key through this row by corp id; the call for a corp
        // with no such row throws below.
        setting.setDominSite("http://127.0.0.1:18080/bjy");
        setting.setBjyId("partner-" + corp);
        setting.setBjyKey("key");
        setting.setIsDeleted(0);
        meetingSettingMapper.insertSelective(setting);
        // Response type for calls that return one map. The anonymous subclass keeps the generic
        // type so the result body can be decoded into it.
        TypeReference<RestfulResult<HashMap<String, String>>> one = new TypeReference<RestfulResult<HashMap<String, String>>>() {
        };

        Map<String, String> goods = new HashMap<>();
        goods.put("room_id", "r1");
        goods.put("name", "课程");
        // The id from the add call is put back into the same map, so edit and delete address that
        // item.
        String goodsId = bjy.postBjyApi(one, urls.getAddGoodsUrl(), goods, corp, "新增", "商品信息同步").get("goods_id");
        goods.put("goods_id", goodsId);
        assertEquals(goodsId, bjy.postBjyApi(one, urls.getEditGoodsUrl(), goods, corp, "编辑商品", "商品信息同步").get("goods_id"));
        bjy.postBjyApi(one, urls.getDelGoodsUrl(), goods, corp, "删除", "商品信息同步");
        // Editing after delete fails. The expected message begins with the fifth argument, a
        // colon, then the fourth argument with 失败 appended.
        BusinessException gone = assertThrows(BusinessException.class,
                () -> bjy.postBjyApi(one, urls.getEditGoodsUrl(), goods, corp, "编辑商品", "商品信息同步"));
        assertTrue(gone.getMessage().startsWith("商品信息同步:编辑商品失败"), gone.getMessage());

        Map<String, String> words = new HashMap<>();
        words.put("room_id", "r1");
        words.put("words", "[\"优惠\",\"报名\"]");
        // Keywords are sent as a JSON array string. The result has one map per word in the given
        // order, so index 1 holds the second word.
        List<HashMap<String, String>> added = bjy.postListBjyApi(new TypeReference<RestfulResult<List<HashMap<String, String>>>>() {
        }, urls.getBjyKeywordAddUrl(), words, corp, "新增", "关键词操作");
        assertEquals("报名", added.get(1).get("word"));

        // An empty URL gives null instead of an exception.
        assertNull(bjy.postBjyApi(one, "", goods, corp, "新增", "商品信息同步"));
        // A corp with no meeting setting is refused with BusinessException.
        assertThrows(BusinessException.class, () -> bjy.postBjyApi(one, urls.getAddGoodsUrl(), goods, "no" + corp, "新增", "商品信息同步"));
    }

    @Test
    void stsCredentialsUploadDirectlyUntilTheirTokenIsWrong() throws Exception {
        AssumeRoleResponse.Credentials cred = uploadService.getSTSFromOss();
        // STS key ids carry the "STS." prefix, which marks these as temporary credentials.
        assertTrue(cred.getAccessKeyId().startsWith("STS."));
        // The client is built with all three parts: key id, secret and security token.
        OSS oss = new OSSClientBuilder().build(ossEndpoint, cred.getAccessKeyId(), cred.getAccessKeySecret(), cred.getSecurityToken());
        String key = "upload/" + UUID.randomUUID() + ".txt";
        oss.putObject(bucket, key, new ByteArrayInputStream("hi".getBytes(StandardCharsets.UTF_8)));
        assertEquals("hi", IOUtils.toString(oss.getObject(bucket, key).getObjectContent(), StandardCharsets.UTF_8));
        // Releases the client's connections before the second client is built.
        oss.shutdown();
        // The same key id and secret with a wrong token must fail with InvalidSecurityToken, so
        // the token is checked and not only the key pair.
        OSS forged = new OSSClientBuilder().build(ossEndpoint, cred.getAccessKeyId(), cred.getAccessKeySecret(), "forged");
        assertEquals("InvalidSecurityToken", assertThrows(OSSException.class,
                () -> forged.putObject(bucket, key, new ByteArrayInputStream(new byte[1]))).getErrorCode());
        forged.shutdown();
    }
}
