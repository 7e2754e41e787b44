/*
 * Checks UploadImageService for a logged-in user of an authorized corp, fetching every returned
 * URL over HTTP and comparing its body byte for byte with the uploaded data. Before each test a
 * customized-suite token with isAuth 1 is stored for a fresh corp id, and a user of that corp is
 * logged in through TestLogin and Redis. Images, other files and voice files each go through their
 * own upload method.
 */
package com.syrizo.scrm.material.service.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.material.dto.response.UploadVoiceFileResp;
import com.syrizo.scrm.material.service.UploadImageService;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.client.RestTemplate;

/** Images uploaded to WeChat Work (media stand-in), other files and voices to OSS (stand-in). */
@SpringBootTest(classes = Main.class)
class UploadImageServiceImplTest {
    @Autowired UploadImageService service;
    @Autowired CorpCustomizedTokenMapper tokenMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${qyapi.customized.id}") String customizedId;

    /**
     * JUnit creates a new instance for each test method, so every test gets its own 12-character
     * id, corp id and payload bytes.
     */
    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    final String corpId = "wwup" + uid;
    final byte[] data = ("bytes-" + uid).getBytes(StandardCharsets.UTF_8);

    @BeforeEach
    void loginOfAnAuthorizedCorp() {
        CorpCustomizedToken t = new CorpCustomizedToken();
        t.setCorpId(corpId);
        t.setSuiteId(customizedId);
        t.setPermanentCode("permanent-" + uid);
        t.setIsAuth(1);
        tokenMapper.insertSelective(t);
        CurrentUserInfo user = new CurrentUserInfo();
        // The nanosecond clock gives each login a distinct user id, and the biz id is that id plus
        // one.
        user.setId(System.nanoTime());
        user.setBizId(user.getId() + 1);
        user.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, user);
    }

    MockMultipartFile multipart(String name) {
        return new MockMultipartFile("file", name, "application/octet-stream", data);
    }

    static ResponseEntity<byte[]> get(String url) {
        return new RestTemplate().getForEntity(url, byte[].class);
    }

    @Test
    void imagesGoToWeworkAndOtherFilesToOssUnderNewNames() {
        // A .png upload returns a URL that keeps the .png extension and serves exactly the
        // uploaded bytes.
        String image = service.uploadImage(multipart("a.png"), "a.png");
        assertTrue(image.endsWith(".png"));
        assertArrayEquals(data, get(image).getBody());
        // A .txt name is refused with a BusinessException, and a blank name with an
        // IllegalArgumentException.
        assertThrows(BusinessException.class, () -> service.uploadImage(multipart("a.txt"), "a.txt"));
        assertThrows(IllegalArgumentException.class, () -> service.uploadImage(multipart("a.png"), " "));

        // A general upload stores the file under a generated name that keeps only the extension,
        // so the original name never appears in the URL.
        String file = service.upload(multipart("报告.pdf"));
        assertTrue(file.endsWith(".pdf") && !file.contains("报告"));
        assertArrayEquals(data, get(file).getBody());

        // This variant keeps the original name for downloads: the Content-Disposition header
        // carries the percent-encoded UTF-8 form of the name.
        ResponseEntity<byte[]> named = get(service.uploadWithFileOriginName(multipart("报告.pdf")));
        assertArrayEquals(data, named.getBody());
        assertTrue(named.getHeaders().getFirst("Content-Disposition").contains("%E6%8A%A5%E5%91%8A.pdf"));
    }

    @Test
    void voiceKeepsItsMp3WithoutAConverterAndLeavesTheCallingThreadUsable() {
        // Without a converter the mp3 is stored and served as uploaded, and no silk URL is
        // produced.
        UploadVoiceFileResp resp = service.uploadVoiceFile(multipart("v.mp3"));
        assertArrayEquals(data, get(resp.getMp3Url()).getBody());
        assertNull(resp.getSilkUrl());
        // A Redis write and read on the same thread after the voice upload must still work, and
        // the key is removed afterwards.
        redisTemplate.opsForValue().set(prefix + "voice:" + uid, uid);
        assertEquals(uid, redisTemplate.opsForValue().get(prefix + "voice:" + uid));
        redisTemplate.delete(prefix + "voice:" + uid);
    }
}
