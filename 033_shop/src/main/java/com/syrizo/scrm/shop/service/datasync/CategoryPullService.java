/*
 * Pulls the shop category tree from the WeChat shop API for each authorized applet and caches
 * every node in one Redis hash per appId. sync reads the authorized appIds and submits one
 * cacheCategory task per appId to a shared thread pool. cacheCategory fetches the root list (catId
 * 0), and recursiveGetCategory walks the tree depth-first, making one API call per node to get its
 * children. getCategoryByCatId reads a single node back. No method here deletes hash fields, so a
 * node dropped upstream keeps its old entry.
 */
package com.syrizo.scrm.shop.service.datasync;

import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopUtilAPI;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.CategoryItem;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.CategoryResp;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.common.utils.ThreadTools;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.shop.dto.spu.dto.CacheCategoryItem;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 小程序商城类目信息拉取 service
 * </p>
 */
@Component
public class CategoryPullService {
    private static final Logger log = LoggerFactory.getLogger(CategoryPullService.class);
    @Resource
    private StringRedisTemplate stringRedisTemplate;
    @Resource
    private AppletAccessTokenService appletAccessTokenService;
    @Resource
    private WxShopUtilAPI wxShopUtilAPI;
    @Resource
    private AppletInfoMapper appletInfoMapper;

    /**
     * 类目缓存 redis hash key 前缀
     */
    private static final String CATEGORY_CACHE_PREFIX = "shop:category:";

    /**
     * 获取类目
     */
    public List<CategoryItem> category( String appId,  Long catId) {
        // Zero is allowed because it requests the root level; a null or negative id throws
        // IllegalArgumentException.
        Preconditions.checkArgument(Objects.nonNull(catId) && catId >= 0, "catId 不能为空,且取值大于等于0");

        // A token is fetched on every call, so a full pull asks for one token per visited node.
        String accessToken = appletAccessTokenService.getAccessToken(appId);
        CategoryResp categoryResp = wxShopUtilAPI.getCategory(accessToken, catId);
        return categoryResp.getCatList();
    }

    /**
     * 全量拉取类目信息,并缓存到redis中
     */
    public void cacheCategory(String appId) {
        log.info("开始拉取类目信息,appId:{}", appId);
        // This check runs after the first log line, so a null appId is logged and then throws.
        Preconditions.checkArgument(Objects.nonNull(appId), "appId 不能为空");
        log.info("获取类目信息,appId:{},catId:{}", appId, 0);
        List<CategoryItem> rootCategoryList = category(appId, 0L );
        // Roots are stored as level 1, a root's child as 2 and a grandchild as 3.
        recursiveGetCategory(rootCategoryList,appId, 1);

        log.info("结束拉取类目信息,appId:{}", appId);
    }

    /**
     * 从缓存中获取类目信息
     */
    public CacheCategoryItem getCategoryByCatId( String appId,  Long catId) {
        Preconditions.checkArgument(Objects.nonNull(appId), "appId 不能为空");
        Preconditions.checkArgument(Objects.nonNull(catId), "catId 不能为空");

        // For appId "A" and catId 12, this reads field "12" of hash "shop:category:A". A missing
        // or blank field returns null instead of failing to parse.
        String cat = (String)stringRedisTemplate.opsForHash().get(CATEGORY_CACHE_PREFIX + appId, String.valueOf(catId));
        if (StringUtils.isBlank(cat)) {
            return null;
        }
        return JSON.parseObject(cat, CacheCategoryItem.class);
    }

    private void recursiveGetCategory( List<CategoryItem> categoryList, String appId, Integer level) {
        // This also stops on a null list, which ends the recursion at leaf categories.
        if (CollectionUtils.isEmpty(categoryList)) {
            return;
        }
        for (CategoryItem categoryItem : categoryList) {
            // The parent is saved before its children are requested, so if a child fetch throws,
            // the parents saved so far stay cached and the rest of that appId's walk is abandoned.
            saveCache(appId, categoryItem, level);
            log.info("获取类目信息,appId:{},catId:{}, level:{}", appId, categoryItem.getCatId(),level);
            List<CategoryItem> nextCategoryList = category(appId, categoryItem.getCatId() );
            int nextLevel = level + 1;
            recursiveGetCategory(nextCategoryList, appId, nextLevel);
        }
    }

    private void saveCache( String appId,  CategoryItem categoryItem, Integer level) {
        CacheCategoryItem cacheCategoryItem = new CacheCategoryItem();
        cacheCategoryItem.setCatId(categoryItem.getCatId());
        cacheCategoryItem.setFCatId(categoryItem.getFCatId());
        cacheCategoryItem.setName(categoryItem.getName());
        cacheCategoryItem.setLevel(level);

        // put overwrites an existing field, so a repeated pull updates entries in place.
        stringRedisTemplate.opsForHash().put(
                CATEGORY_CACHE_PREFIX + appId,
                String.valueOf(categoryItem.getCatId()),
                JSON.toJSONString(cacheCategoryItem));
    }

    /**
     * 异步拉取所有已授权小商店的类目信息
     */
    public void sync() {
        log.info("shop category pull sync start");
        List<String> appIds = appletInfoMapper.queryAllAuthShopAppId();

        if(CollectionUtils.isNotEmpty(appIds)){
            for(String appId : appIds){
                // Each appId runs as its own task, so one applet's failure does not stop the
                // others. The "end" log below only means the tasks were submitted, not that
                // caching finished.
                ThreadTools.getMixTaskThreadPool().submit(() -> {
                    cacheCategory(appId);
                });
            }
        }
        log.info("shop category pull sync end");
    }
}
