/*
 * Registers this WebSocket server as an ephemeral ZooKeeper node through Curator and watches its
 * sibling nodes. The node disappears when the Curator session ends. init must run first, because
 * it builds rootPath and nodePath, seeds the IP-to-port cache and then calls registerAndListen.
 * Every child event re-reads the full node list and passes it to update. update compares that list
 * with cache and asks redisSessionManager to clear the sessions of each IP that has left. A
 * single-thread scheduler re-registers when this instance's id is missing from webSocketServerIds.
 * exit clears the static IS_RUNNING flag, which stops any later registration.
 */
package com.syrizo.scrm.websocket.service.impl;

import com.google.common.collect.Maps;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.websocket.model.WebSocketClientSession;
import com.syrizo.scrm.websocket.model.WebSocketServerNode;
import com.syrizo.scrm.websocket.service.HostService;
import com.syrizo.scrm.websocket.session.RedisSessionManager;
import com.syrizo.scrm.websocket.session.SessionManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.shaded.com.google.common.collect.Sets;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HostServiceImpl implements HostService, PathChildrenCacheListener {

    private static final Logger log = LoggerFactory.getLogger(HostServiceImpl.class);

    @Autowired
    private RedisSessionManager redisSessionManager;

    @Autowired
    private CuratorFramework curatorFramework;
    /**
     * Child watcher on rootPath. Each initWatcher call replaces it, and childEvent closes it when
     * it sees this instance's client stopped.
     */
    private PathChildrenCache nodeCache;

    /**
     * Empty by default. When set, it is appended to root, so each profile gets its own registry
     * subtree.
     */
    @Value("${spring.profiles.active:}")
    private String profile;

    /**
     * 当前主机IP
     */
    @Value("${spring.cloud.client.ip-address}")
    private String host;

    /**
     * 当前应用程序的服务端口
     */
    @Value("${server.port}")
    private int port;

    @Value("${websocket.root:/scrm-websocket}")
    private String root;

    /**
     * Set in init. For example, root /scrm-websocket with profile dev gives /scrm-websocket-dev.
     * It is the parent of every server node.
     */
    private String rootPath;
    /**
     * Path of this instance's ephemeral node: rootPath, a slash, then
     * SessionManager.WEB_SOCKET_SERVER_ID.
     */
    private String nodePath;
    /**
     * Static, so it is shared by every instance of this class in the JVM. Once exit clears it,
     * registerAndListen returns without registering.
     */
    private static final AtomicBoolean IS_RUNNING = new AtomicBoolean(true);
    /**
     * Ids of the registered nodes. register adds this instance's id, and childEvent replaces the
     * whole set with a new one. nodeCount and the scheduled check read it.
     */
    private Set<String> webSocketServerIds = Sets.newHashSet();
    /**
     * Maps node id to node for getServerNode. It is kept alongside webSocketServerIds: register
     * adds to it, and childEvent removes from it or replaces it.
     */
    private Map<String, WebSocketServerNode> webSocketServerNodeMap = new HashMap<>();

    /**
     * One thread runs the 60-second re-registration check. exit shuts it down.
     */
    private final ScheduledExecutorService scheduleService = Executors.newScheduledThreadPool(1);

    /**
     * Maps IP to port for the hosts currently known. update diffs against it, and getHosts and
     * clearRemain read its keys.
     */
    private final Map<String, Integer> cache = new HashMap<>();
    /**
     * Set to true at the end of init, so later calls skip the setup. If registerAndListen throws,
     * the exception leaves before this, nothing is scheduled, and a later call repeats everything.
     */
    private boolean initialized;

    @Override
    public void init() throws Exception {
        if (!initialized) {
            rootPath = root + (StringUtils.isBlank(profile) ? StringUtils.EMPTY : "-" + profile);
            nodePath = rootPath + "/" + SessionManager.WEB_SOCKET_SERVER_ID;

            // A null result means the registry children could not be listed. clearRemain is
            // skipped then, because an empty cache would make every session's IP look stale and
            // get cleared.
            cache.clear();
            Map<String, Integer> hosts = getAll();
            if (hosts != null) {
                cache.putAll(hosts);
                log.info("Initialized with hosts:{}", cache);
                clearRemain();
            } else {
                log.warn("registry read failed, leftover sessions are kept");
            }
            registerAndListen();

            // The first run comes after 60 seconds, and each next run 60 seconds after the
            // previous one ends. Exceptions are caught so that one failed attempt does not cancel
            // later runs.
            scheduleService.scheduleWithFixedDelay(() -> {
                try {
                    // False when the last snapshot from childEvent lacks this id, for example
                    // after the ephemeral node is removed. The node is then created again.
                    if (!registerHaveContains()) {
                        registerAndListen();
                    }
                } catch (Exception e) {
                    log.error("schedule with error ", e);
                }
            }, 60, 60, TimeUnit.SECONDS);
        }
        initialized = true;
    }

    /**
     * 如果服务端意外停机, 可能会出现Redis中缓存的数据没有被清理
     */
    @Override
    public void clearRemain() {
        Set<String> cachedHosts = getCachedHosts();
        Set<String> currentHosts = cache.keySet();

        // Only cachedHosts changes. currentHosts is a live view of cache and is only read.
        cachedHosts.removeAll(currentHosts);
        if (CollectionUtils.isNotEmpty(cachedHosts)) {
            log.info("Clean cached hosts: {}", cachedHosts);
            for (String ip : cachedHosts) {
                redisSessionManager.clear(ip);
            }
        }
    }

    /**
     * 更新当前主机列表
     */
    public Set<String> update(List<WebSocketServerNode> list) {
        // 转换主机列表
        Map<String, Integer> target = new HashMap<>();
        // A later node with the same IP overwrites an earlier one, so hosts are keyed by IP alone.
        list.forEach(serverNode -> target.put(serverNode.getIp(), serverNode.getPort()));

        // 复制原来的主机列表
        Map<String, Integer> origin = new HashMap<>(cache);

        log.info("Update hosts from {} to {}", origin, target);

        // 如果全部主机下线
        if (target.isEmpty()) {
            log.info("Hosts all down.");
            // 更新主机列表
            down(origin);
            // Returns the live key view of cache, which reflects any later changes to it.
            return cache.keySet();
        }

        // 计算新增主机列表, 并将存在的主机从旧列表中移除
        Map<String, Integer> added = new HashMap<>();
        // Only IPs are compared, so a known IP with a new port counts as unchanged. Example:
        // origin {A:1,B:2} and target {B:2,C:3} give added {C:3}, and origin keeps {A:1}. Then up
        // adds C, and down drops A and clears its sessions.
        target.forEach((ip, p) -> {
            if (origin.containsKey(ip)) {
                origin.remove(ip);
            } else {
                added.put(ip, p);
            }
        });

        // 如果既没有新增主机，又没有主机下线(旧列表当中没有的主机)
        if (added.isEmpty() && origin.isEmpty()) {
            log.info("Hosts no change.");
            return cache.keySet();
        }

        // 如果有主机新增
        if (!added.isEmpty()) {
            // 更新主机列表
            up(added);
        }

        // 如果有主机下线
        if (!origin.isEmpty()) {
            // 更新主机列表
            down(origin);
        }

        return cache.keySet();
    }

    /**
     * 主机下线
     */
    private void down(Map<String, Integer> removed) {
        // A null or empty map does nothing.
        if (removed == null || removed.size() == 0) {
            return;
        }
        log.info("Hosts down:{}", removed);
        // Each departed IP is removed from cache, then handed to redisSessionManager.clear.
        for (String ip : removed.keySet()) {
            cache.remove(ip);
            // 清空下线主机连接的所有客户端连接
            redisSessionManager.clear(ip);
        }
    }

    /**
     * 主机上线
     */
    private void up(Map<String, Integer> added) {
        if (added == null || added.size() == 0) {
            return;
        }
        log.info("Hosts up:{}", added);
        // Only records the new hosts. No session work is done.
        cache.putAll(added);
    }

    private Set<String> getCachedHosts() {
        // An empty or null session list yields an immutable empty set. Otherwise the result is a
        // new set of distinct session IPs.
        List<WebSocketClientSession> sessionList = redisSessionManager.getClientSessionList();
        if (CollectionUtils.isEmpty(sessionList)) {
            return Collections.emptySet();
        }
        return sessionList.stream().map(WebSocketClientSession::getIp).collect(Collectors.toSet());
    }

    @Override
    public Set<String> getHosts() {
        return cache.keySet();
    }

    /**
     * Creates the ephemeral node at nodePath with thisNode as UTF-8 JSON, creating rootPath if it
     * is absent. If the node already exists, create throws and neither local collection changes.
     */
    public void register() throws Exception {
        WebSocketServerNode node = thisNode();
        byte[] data = encode(node);
        // 注册节点 注册为临时节点
        curatorFramework.create()
                .creatingParentsIfNeeded()
                .withMode(CreateMode.EPHEMERAL)
                .forPath(nodePath, data);
        // 本地保存
        webSocketServerIds.add(node.getId());
        webSocketServerNodeMap.put(node.getId(), node);
        log.info("register node:{}", node);
    }

    /**
     * cacheData is true, so events carry node bytes for decode. A start failure is only logged,
     * which leaves the registration in place without a watch.
     */
    public void initWatcher() {
        nodeCache = new PathChildrenCache(curatorFramework, rootPath, true);
        try {
            nodeCache.start();
            nodeCache.getListenable().addListener(this);
        } catch (Exception e) {
            log.error("监听节点变化失败", e);
        }
    }

    /**
     * Builds a new node on each call from the server id and the configured host and port.
     */
    public WebSocketServerNode thisNode() {
        WebSocketServerNode serverNode = new WebSocketServerNode();
        serverNode.setId(SessionManager.WEB_SOCKET_SERVER_ID);
        serverNode.setIp(host);
        serverNode.setPort(port);
        return serverNode;

    }

    @Override
    public int nodeCount() {
        // Counts the ids from the latest register or childEvent snapshot.
        return webSocketServerIds.size();
    }

    /**
     * Does nothing once exit has run. Otherwise it registers first and then attaches a new
     * watcher.
     */
    public void registerAndListen() throws Exception {
        log.info("register WebSocket server node");
        if (!IS_RUNNING.get()) {
            log.warn("server is not running");
            return;
        }
        // 注册节点
        register();
        // 初始化监听
        initWatcher();
    }


    public boolean registerHaveContains() {

        boolean flag = webSocketServerIds.contains(SessionManager.WEB_SOCKET_SERVER_ID);
        if (!flag) {
            log.info("allServerIds={}, thisServerId={}", webSocketServerIds, SessionManager.WEB_SOCKET_SERVER_ID);
        }
        return flag;
    }


    @Override
    public void exit() {
        try {
            log.info("EpochManager pre to destroy");
            IS_RUNNING.getAndSet(false);

            scheduleService.shutdownNow();
            curatorFramework.close();

            log.info(" has destroy");
        } catch (Exception e) {
            log.error("exit with error", e);
        }
    }

    /**
     * 序列化对象
     */
    private byte[] encode(WebSocketServerNode node) {
        // Serializes the node to JSON and returns its UTF-8 bytes.
        return JacksonUtil.obj2Str(node).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 反序列化为对象
     *
     * @return 返回节点信息
     */
    private WebSocketServerNode decode(byte[] data) {
        // Null or empty data gives null, and so does a JSON parse failure.
        if (data == null || data.length == 0) {
            return null;
        }
        String json = new String(data, StandardCharsets.UTF_8);
        log.info("json={}", json);
        try {
            return JacksonUtil.str2Obj(json, WebSocketServerNode.class);
        } catch (IOException e) {
            log.error("decode error", e);
            return null;
        }
    }


    @Override
    public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
        log.info("event={}, client.state={}", event.getType(), client.getState());
        List<WebSocketServerNode> list = getAllNode();
        if (list != null) {
            update(list);
        } else {
            log.warn("registry read failed, keep current hosts");
        }
        // Events that carry no child data stop here, after update has run.
        if (event.getData() == null || event.getData().getPath()
                == null || event.getData().getData() == null) {
            return;
        }
        // 获取该事件触发的节点信息
        byte[] data = event.getData().getData();
        WebSocketServerNode watchNode = decode(data);
        // When the stopped client belongs to this instance, the watcher is closed and processing
        // ends. This is judged by comparing a fresh thisNode with the decoded node.
        if (client.getState() == CuratorFrameworkState.STOPPED) {
            log.info("some client is stopped,path={}", event.getData().getPath());
            if (this.thisNode().isSameInstance(watchNode)) {
                log.info("stopped client is this instance");
                // 如果当前客户端被关闭了，则停止监听
                nodeCache.close();
                log.info("cancel path listener");
                return;
            }
        }
        // On removal, the node's IP is passed to redisSessionManager.clear and its id is dropped
        // from both collections. A null decode skips this.
        if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_REMOVED)) {
            log.info("实例节点移除,data={}", event.getData());
            if (watchNode != null) {
                redisSessionManager.clear(watchNode.getIp());
                webSocketServerIds.remove(watchNode.getId());
                webSocketServerNodeMap.remove(watchNode.getId());
            }
        }
        if (list == null) {
            return;
        }
        // 获取节点信息
        Set<String> ids = Sets.newHashSet();
        Map<String, WebSocketServerNode> map = Maps.newHashMap();
        // An element whose accessors throw, such as a null entry, is logged and left out of the
        // new snapshot.
        list.forEach(serverNode -> {
            try {
                ids.add(serverNode.getId());
                map.put(serverNode.getId(), serverNode);
            } catch (Exception e) {
                log.error("获取节点信息失败", e);
            }
        });
        webSocketServerIds = ids;
        webSocketServerNodeMap = map;


    }

    /**
     * Maps each registered node's IP to its port. Children that fail to read are skipped; null
     * when the children can't be listed.
     */
    public Map<String, Integer> getAll() {
        // Nodes that share an IP collapse into one entry, and the last port read wins.
        Map<String, Integer> hostsMap = new HashMap<>();
        // 获取所有子节点信息
        List<WebSocketServerNode> list = getAllNode();
        if (list == null) {
            return null;
        }
        Set<String> ids = Sets.newHashSet();
        list.forEach(serverNode -> {
            ids.add(serverNode.getId());
            hostsMap.put(serverNode.getIp(), serverNode.getPort());
        });

        return hostsMap;
    }

    /**
     * A failure to list the children yields null; a child that fails to read is skipped; a child
     * with empty data adds a null entry.
     */
    private List<WebSocketServerNode> getAllNode() {
        List<WebSocketServerNode> list = new ArrayList<>();
        try {
            // Child names are relative to rootPath, so each one is joined back onto rootPath
            // before getData.
            List<String> paths = curatorFramework.getChildren().forPath(rootPath);
            log.info("instanceIds {}", paths);
            paths.forEach(path -> {
                try {
                    byte[] nodeData = curatorFramework.getData().forPath(rootPath + "/" + path);
                    WebSocketServerNode serverNode = decode(nodeData);
                    list.add(serverNode);
                } catch (Exception e1) {
                    log.error("获取节点信息失败", e1);
                }
            });
        } catch (Exception e) {
            log.error("获取节点信息失败", e);
            return null;
        }
        return list;
    }

    @Override
    public WebSocketServerNode getServerNode(String serverId) {
        // Returns null for an id missing from the latest snapshot.
        return webSocketServerNodeMap.get(serverId);
    }
}
