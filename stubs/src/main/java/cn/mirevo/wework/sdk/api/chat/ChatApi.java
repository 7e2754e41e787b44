/* Stand-in for the WeChat Work SDK (outside code): the chat-archive client of one corp. The archive itself is kept in
   memory per corp (archive/addMedia put messages and files in); messages are handed out in seq order and opened with
   the private key of the version they name. */
package cn.mirevo.wework.sdk.api.chat;

import cn.mirevo.wework.sdk.entity.chat.ChatData;
import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.entity.chat.EncryptChatData;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatApi {
    private static final Map<String, List<EncryptChatData>> ARCHIVE = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> MEDIA = new ConcurrentHashMap<>();

    private final String corpId;
    private final String secret;
    private final Map<String, String> prikeys;
    private String proxy;

    ChatApi(String corpId, String secret, String proxy, Map<String, String> prikeys) {
        this.corpId = corpId;
        this.secret = secret;
        this.proxy = proxy;
        this.prikeys = prikeys;
    }

    public static ChatApiBuilder builder() {
        return new ChatApiBuilder();
    }

    /** Archives one message (WeChat's chat-archive JSON) of corpId under key version keyVersion; answers its seq. */
    public static long archive(String corpId, int keyVersion, String msgJson) {
        List<EncryptChatData> list = ARCHIVE.computeIfAbsent(corpId, k -> new CopyOnWriteArrayList<>());
        synchronized (list) {
            EncryptChatData data = new EncryptChatData();
            data.setSeq((long) list.size() + 1);
            data.setPublickeyVer(keyVersion);
            // The message is only Base64-encoded here, not encrypted as WeChat's chat archive is,
            // and the random key is just the version number.
            data.setEncryptRandomKey(Integer.toString(keyVersion));
            data.setEncryptChatMsg(Base64.getEncoder().encodeToString(msgJson.getBytes(StandardCharsets.UTF_8)));
            list.add(data);
            return data.getSeq();
        }
    }

    /** Keeps a file of the archive under its sdkfileid. */
    public static void addMedia(String sdkfileid, byte[] content) {
        MEDIA.put(sdkfileid, content);
    }

    public String getCorpId() {
        return corpId;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    /** At most limit messages whose seq is above seq, in seq order. */
    public ChatData getChatdata(long seq, int limit) {
        if (secret == null || secret.isEmpty()) {
            throw new IllegalStateException("chat-archive secret missing, corpId=" + corpId);
        }
        List<EncryptChatData> result = new ArrayList<>();
        for (EncryptChatData data : ARCHIVE.getOrDefault(corpId, new ArrayList<>())) {
            if (data.getSeq() > seq && result.size() < limit) {
                result.add(data);
            }
        }
        ChatData chatData = new ChatData();
        chatData.setChatdata(result);
        chatData.setErrmsg("ok");
        return chatData;
    }

    /** Opens a message with the private key of its version; a version with no key is refused. */
    public ChatMsg decrypt(EncryptChatData data) throws GeneralSecurityException {
        String key = prikeys.get(String.valueOf(data.getPublickeyVer()));
        if (key == null || key.isEmpty()) {
            throw new GeneralSecurityException("no private key of version " + data.getPublickeyVer());
        }
        // Only the key's presence is checked: this stub Base64-decodes the message, where the real
        // archive needs the private key to open it.
        try {
            String json = new String(Base64.getDecoder().decode(data.getEncryptChatMsg()), StandardCharsets.UTF_8);
            return JacksonUtils.getInstance().readValue(json, ChatMsg.class);
        } catch (IOException | IllegalArgumentException e) {
            throw new GeneralSecurityException("bad message " + data.getMsgId(), e);
        }
    }

    /** Writes the file sdkfileid to a temporary file named fileName; null when the archive has no such file. */
    public File getMediadata(String sdkfileid, String fileName) {
        byte[] content = MEDIA.get(sdkfileid);
        if (content == null) {
            return null;
        }
        try {
            File file = new File(Files.createTempDirectory("chatmedia").toFile(), fileName);
            Files.write(file.toPath(), content);
            return file;
        } catch (IOException e) {
            throw new IllegalStateException("getMediadata error", e);
        }
    }

    @Override
    public String toString() {
        return "ChatApi{corpId=" + corpId + ", proxy=" + proxy + ", keys=" + prikeys.keySet() + "}";
    }
}
