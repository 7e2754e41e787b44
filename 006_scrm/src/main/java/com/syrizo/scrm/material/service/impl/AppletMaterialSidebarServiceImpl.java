/*
 * Serves an enterprise WeChat sidebar with mini program marketing material for the logged-in staff
 * member. It checks the tenant's marketing mini program, pages the materials tied to the staff
 * member on the configured sidebar channel, lists their promotion codes and per-material
 * statistics, builds expiring mini program links, and uploads a promotion code image to get a
 * media id. Every public method starts from LoginUtils.getCurrentUser(). The list, link, code and
 * statistic methods then look up the staff number through UserMapper, because the channel-staff
 * and statistics tables are keyed by that number rather than the user id.
 */
package com.syrizo.scrm.material.service.impl;

import cn.mirevo.scrm.weixin.sdk.api.applet.AppletQrcodeAPI;
import cn.mirevo.scrm.weixin.sdk.entity.applet.GenerateUrlLinkReq;
import cn.mirevo.scrm.weixin.sdk.entity.applet.GenerateUrlLinkResp;
import cn.mirevo.wework.sdk.api.WwMaterialApi;
import cn.mirevo.wework.sdk.entity.material.UploadMaterialResult;

import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.applet.dto.resp.AppletBaseInfoResp;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.dto.UrlParams;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.applet.dto.AppletMaterialListQuery;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterial;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannel;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialUserInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelStaffMapper;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.enums.AppletUseBusinessType;
import com.syrizo.scrm.material.dto.req.AppletMaterialSidebarReq;
import com.syrizo.scrm.material.dto.req.AppletUrlLinkReq;
import com.syrizo.scrm.material.dto.req.MaterialBaseReq;
import com.syrizo.scrm.material.dto.resp.AppletMaterialBaseResp;
import com.syrizo.scrm.material.dto.resp.SidebarSpreadCodeResp;
import com.syrizo.scrm.material.dto.resp.SpreadDataStatisticResp;
import com.syrizo.scrm.material.service.AppletMaterialSidebarService;
import com.syrizo.scrm.token.service.CustomizedTokenService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AppletMaterialSidebarServiceImpl implements AppletMaterialSidebarService {
    private static final Logger log = LoggerFactory.getLogger(AppletMaterialSidebarServiceImpl.class);
    @Resource
    private AppletInfoMapper appletInfoMapper;
    @Resource
    private AppletMarketingMaterialMapper marketingMaterialMapper;
    @Resource
    private UserMapper userMapper;
    @Resource
    private AppletSpreadChannelStaffMapper channelStaffMapper;
    @Resource
    private ChannelMapper channelMapper;
    @Resource
    private AppletMarketingMaterialUserInfoMapper marketingMaterialUserInfoMapper;
    @Resource
    private OrganizationMapper organizationMapper;
    @Resource
    private AppletSpreadChannelMapper spreadChannelMapper;
    @Resource
    private AppletQrcodeAPI appletQrcodeAPI;
    @Resource
    private AppletAccessTokenService appletAccessTokenService;
    @Resource
    private CustomizedTokenService customizedTokenService;
    @Resource
    private WwMaterialApi wwMaterialApi;

    /**
     * Mini program page path that every generated URL link opens.
     */
    @Value("${applet.marketing.index.page}")
    private String marketingIndexPage;
    /**
     * Passed unchanged as the env version of each generated link.
     */
    @Value("${scrm.applet.envVersion}")
    private String envVersion;
    /**
     * Channel number that identifies the sidebar channel; materialList and getAppletUrlLink only
     * see channel-staff rows on this channel.
     */
    @Value("${scrm.applet.sidebar.channelNum}")
    private String appletSidebarChannelNum;
    /**
     * Relative path, so it resolves against the process working directory; getMediaId stages
     * downloaded images here and deletes them when done.
     */
    private static final String TEMP_FILE_DIR = "./applet/tmp/";

    @Override
    public AppletBaseInfoResp appletInfo() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("appletInfo,userId:{}", userInfo.getId());
        //获取用于营销资料的小程序
        AppletInfo appletInfo = appletInfoMapper.getByCorpId(userInfo.getCorpId(), AppletUseBusinessType.MARKETING_MATERIAL.getType());
        if (appletInfo == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到用于营销资料的小程序");
        }
        //小程序没有微信认证
        if (!NumberUtils.INTEGER_ZERO.equals(appletInfo.getVerifyType())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "小程序还未进行微信认证");
        }
        //小程序是否未授权
        if (!NumberUtils.INTEGER_ONE.equals(appletInfo.getAuthStatus())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "小程序还未授权");
        }
        AppletBaseInfoResp resp = new AppletBaseInfoResp();
        resp.setAppId(appletInfo.getAppId());
        resp.setLogo(appletInfo.getLogo());
        resp.setName(appletInfo.getStoreName());
        return resp;
    }


    @Override
    public List<AppletMaterialBaseResp> materialList(AppletMaterialSidebarReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("materialList,req:{},operatorId:{}", req, userInfo.getId());
        //参数校验
        req.validateListParams();
        //继续查员工id
        String userNum = userMapper.getNumById(userInfo.getId());
        //按bizId、侧边栏渠道和员工编号查询资料id
        Set<Long> materialIds = channelStaffMapper.selectMaterialIdsByParams(userInfo.getBizId(), appletSidebarChannelNum, userNum);
        // When the staff member has no material on the sidebar channel, returns early without
        // running the page query or setting a count on the request.
        if (CollectionUtils.isEmpty(materialIds)) {
            return Collections.emptyList();
        }
        AppletMaterialListQuery listQuery = new AppletMaterialListQuery();
        listQuery.setBizId(userInfo.getBizId());
        listQuery.setIds(materialIds);
        listQuery.setTitle(req.getTitle());
        listQuery.setStatus(NumberUtils.INTEGER_ONE);
        // Offset and page size come from the request's page object, which this method also fills
        // with the total count.
        listQuery.setOffset(req.getPageDto().getOffset());
        listQuery.setPageSize(req.getPageDto().getPageSize());
        List<AppletMarketingMaterial> marketingMaterials = marketingMaterialMapper.selectSidebarListByQuery(listQuery);
        // An empty page also returns before the count query, so the page object's count stays
        // unset in both early-exit cases.
        if (CollectionUtils.isEmpty(marketingMaterials)) {
            return Collections.emptyList();
        }
        // The count uses the same query object as the page query, so title, status and id filters
        // match; for example, 23 matches with page size 10 give three pages, and the third holds 3
        // rows.
        int count = marketingMaterialMapper.selectSidebarListCountByQuery(listQuery);
        //返回值
        req.getPageDto().setCount(count);
        List<AppletMaterialBaseResp> resps = Lists.newArrayList();
        for (AppletMarketingMaterial marketingMaterial : marketingMaterials) {
            AppletMaterialBaseResp baseResp = new AppletMaterialBaseResp();
            resps.add(baseResp);
            baseResp.setId(marketingMaterial.getNum());
            baseResp.setTitle(marketingMaterial.getTitle());
            baseResp.setPicUrl(marketingMaterial.getPicUrl());
        }
        return resps;
    }

    @Override
    public String getAppletUrlLink(AppletUrlLinkReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("getAppletUrlLink,req:{},operatorId:{}", req, userInfo.getId());
        //参数验证
        req.validateParams();
        AppletMarketingMaterial marketingMaterial = marketingMaterialMapper.selectByNum(req.getMaterialId());
        if (marketingMaterial == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "资料id参数不合法");
        }
        //继续查员工id
        String userNum = userMapper.getNumById(userInfo.getId());
        //查询该员工关联的资料的企业微信渠道的渠道码
        String channelStaffNum = channelStaffMapper.selectOneNum(userNum, marketingMaterial.getId(), appletSidebarChannelNum);
        if (StringUtils.isBlank(channelStaffNum)) {
            log.info("根据userNum:{}, materialId:{}, appletSidebarChannelNum:{}未查询到员工推广码", userNum, marketingMaterial.getId(), appletSidebarChannelNum);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "资料下未设置该员工的企业微信渠道的推广码");
        }
        //生成小程序url link并返回
        GenerateUrlLinkReq urlLinkReq = new GenerateUrlLinkReq();
        urlLinkReq.setPath(marketingIndexPage);
        // For channel code S5 and material num M7, the query is "a=2&b=S5&c=M7".
        String query = "a=2&b=" + channelStaffNum + "&c=" + req.getMaterialId();
        urlLinkReq.setQuery(query);
        // The link is set to expire, using expire type 1 with an interval of 180.
        urlLinkReq.setIsExpire(true);
        urlLinkReq.setExpireType(NumberUtils.INTEGER_ONE);
        urlLinkReq.setExpireInterval(180);
        urlLinkReq.setEnvVersion(envVersion);
        // The access token is fetched with the appId from the request, not from the tenant's
        // stored mini program. Any failure from the token service or the link API is logged with
        // the request and rethrown as a single business error.
        try {
            String accessToken = appletAccessTokenService.getAccessToken(req.getAppId());
            GenerateUrlLinkResp urlLinkResp = appletQrcodeAPI.generateUrlLinkUrl(accessToken, urlLinkReq);
            return urlLinkResp.getUrlLink();
        } catch (Exception ex) {
            log.error("urlLinkReq:{},生成小程序url link发生异常:", urlLinkReq, ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成小程序链接失败，请稍后重试");
        }
    }

    @Override
    public List<SidebarSpreadCodeResp> qrcodeList(MaterialBaseReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("qrcodeList,req:{},operatorId:{}", req, userInfo.getId());
        //参数校验
        req.validateParams();
        //继续查员工id
        String userNum = userMapper.getNumById(userInfo.getId());
        //根据资料id查询资料详情
        AppletMarketingMaterial marketingMaterial = marketingMaterialMapper.selectByNum(req.getMaterialId());
        if (marketingMaterial == null) {
            log.info("根据materialNum:{}未查询到记录", req.getMaterialId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请求参数不合法");
        }
        // The map runs from channel number to QR code URL. Its key set is passed on as channel
        // numbers to fetch display names in one query.
        Map<String, String> channelId2QrcodeUrlMap = channelStaffMapper.selectByMaterialIdAndUserNum(marketingMaterial.getId(), userNum);
        if (MapUtils.isEmpty(channelId2QrcodeUrlMap)) {
            return Collections.emptyList();
        }
        Map<String, String> channelNum2NameMap = channelMapper.selectNameByNums(userInfo.getBizId(), channelId2QrcodeUrlMap.keySet());
        //生成返回值
        List<SidebarSpreadCodeResp> resps = Lists.newArrayList();
        for (Map.Entry<String, String> entry : channelId2QrcodeUrlMap.entrySet()) {
            SidebarSpreadCodeResp codeResp = new SidebarSpreadCodeResp();
            resps.add(codeResp);
            codeResp.setQrcodeUrl(entry.getValue());
            // A channel with no name in the lookup keeps a null channel name, but its code URL is
            // still returned.
            if (MapUtils.isNotEmpty(channelNum2NameMap)) {
                codeResp.setChannelName(channelNum2NameMap.get(entry.getKey()));
            }
        }
        return resps;
    }

    @Override
    public List<SpreadDataStatisticResp> statistic(AppletMaterialSidebarReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("statistic,req:{},operatorId:{}", req, userInfo.getId());
        //参数校验
        req.validateListParams();
        //继续查员工id
        User user = userMapper.getUserInfoById(userInfo.getId());
        String userNum = user.getNum();
        AppletMaterialListQuery listQuery = new AppletMaterialListQuery();
        listQuery.setBizId(userInfo.getBizId());
        listQuery.setUserId(userNum);
        listQuery.setTitle(req.getTitle());
        listQuery.setStatus(NumberUtils.INTEGER_ONE);
        listQuery.setOffset(req.getPageDto().getOffset());
        listQuery.setPageSize(req.getPageDto().getPageSize());
        List<AppletMarketingMaterial> marketingMaterials = marketingMaterialMapper.sidebarList(listQuery);
        if (CollectionUtils.isEmpty(marketingMaterials)) {
            return Collections.emptyList();
        }
        int count = marketingMaterialMapper.sidebarListCount(listQuery);
        //返回值
        req.getPageDto().setCount(count);
        // Only the nums on the current page are sent to the three count queries, so each
        // statistics query is bounded by the page size.
        Set<String> materialNums = marketingMaterials.stream().map(AppletMarketingMaterial::getNum).collect(Collectors.toSet());
        //获得所有的数据统计
        //扫码数
        Map<String, Integer> materialNum2ScanCountMap = marketingMaterialUserInfoMapper.selectScanCountByMaterialNums(userInfo.getBizId(), userNum, materialNums);
        //添加企业微信好友数
        Map<String, Integer> materialNum2AddVCountMap = marketingMaterialUserInfoMapper.selectAddVCountByMaterialNums(userInfo.getBizId(), userNum, materialNums);
        //浏览人数
        Map<String, Integer> materialNum2BrowsePersonCount = marketingMaterialUserInfoMapper.selectBrowsePersonCountByMaterialNums(userInfo.getBizId(), userNum, materialNums);
        //部门
        String deptName = organizationMapper.getNameByBizIdAndOrgId(userInfo.getBizId(), user.getNodeId());
        // The user and department names are the same on every row, because all rows belong to the
        // current staff member.
        List<SpreadDataStatisticResp> resps = Lists.newArrayList();
        for (AppletMarketingMaterial marketingMaterial : marketingMaterials) {
            SpreadDataStatisticResp resp = new SpreadDataStatisticResp();
            resps.add(resp);
            resp.setUserName(userInfo.getName());
            resp.setDeptName(deptName);
            resp.setTitle(marketingMaterial.getTitle());
            String materialNum = marketingMaterial.getNum();
            // A material that is absent from a count map keeps the response object's default value
            // for that count, instead of getting a value set to zero.
            if (MapUtils.isNotEmpty(materialNum2ScanCountMap) && materialNum2ScanCountMap.containsKey(materialNum)) {
                resp.setScanCount(materialNum2ScanCountMap.get(materialNum));
            }
            if (MapUtils.isNotEmpty(materialNum2AddVCountMap) && materialNum2AddVCountMap.containsKey(materialNum)) {
                resp.setAddVCount(materialNum2AddVCountMap.get(materialNum));
            }
            if (MapUtils.isNotEmpty(materialNum2BrowsePersonCount) && materialNum2BrowsePersonCount.containsKey(materialNum)) {
                resp.setBrowsePersonCount(materialNum2BrowsePersonCount.get(materialNum));
            }
        }
        return resps;
    }


    /**
     * 获取微信media_id
     */
    @Override
    public String getMediaId(UrlParams req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("getMediaId:{},operatorId:{}", req, userInfo);
        if (StringUtils.isBlank(req.getUrl())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "推广码地址不能为空");
        }
        // Only the last path segment is parsed. Its three &-separated pairs are read by position,
        // not by key name: for ".../t=1&s=S5&m=M7.jpeg" the parse gives code type 1, code number
        // "S5" and material num "M7".
        String fileUlr = req.getUrl();
        int index = fileUlr.lastIndexOf('/');
        String originFileName = fileUlr.substring(index + 1);
        int lastDot = originFileName.lastIndexOf('.');
        String params = originFileName.substring(0, lastDot);
        String[] paramArr = params.split("&");
        Integer qrCodeType = Integer.parseInt(paramArr[0].split("=")[1]);
        String spreadCodeNum = paramArr[1].split("=")[1];
        String materialNum = paramArr[2].split("=")[1];
        AppletMarketingMaterial marketingMaterial = marketingMaterialMapper.selectByNum(materialNum);
        if (marketingMaterial == null) {
            log.info("根据materialNum:{}未查询到记录", materialNum);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请求参数不合法");
        }
        String channelNum = "";
        String userName = "";
        // Type 1 means a channel-level code resolved through the spread channel table. Any other
        // type is treated as a staff code, resolved through the channel-staff table, and the
        // operator's name is added to the file name.
        if (qrCodeType == 1) {
            AppletSpreadChannel spreadChannel = spreadChannelMapper.queryByNum(spreadCodeNum);
            channelNum = spreadChannel.getChannelId();
        } else {
            channelNum = channelStaffMapper.queryChannelNumByNum(spreadCodeNum);
            userName = userInfo.getName();
        }
        String channelName = "";
        // If no channel number is found, the channel name stays empty, so the file name still gets
        // the title followed by a trailing underscore.
        if (StringUtils.isNotBlank(channelNum)) {
            Map<String, String> channelNum2NameMap = channelMapper.selectNameByNums(userInfo.getBizId(), Collections.singletonList(channelNum));
            if (MapUtils.isNotEmpty(channelNum2NameMap)) {
                channelName = channelNum2NameMap.get(channelNum);
            }
        }
        // A type 1 code for material "Guide" on channel "Expo" gives "Guide_Expo.jpeg"; a staff
        // code appends "_" plus the operator's name before the extension.
        StringBuilder sb = new StringBuilder();
        sb.append(marketingMaterial.getTitle()).append('_').append(channelName);
        if (StringUtils.isNotBlank(userName)) {
            sb.append('_').append(userName);
        }
        sb.append(".jpeg");
        File tempFile = null;
        String mediaId = "";
        try {
            URL url = new URL(fileUlr);
            // The URL must be http or https with a resolvable host. A rejection throws a business
            // error, which is not an IOException, so it reaches the caller directly.
            if (!isRemoteHttpUrl(url)) {
                log.info("推广码地址不合法:{}", fileUlr);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请求参数不合法");
            }
            // Slashes and backslashes taken from titles and names become underscores, so the file
            // lands directly inside TEMP_FILE_DIR.
            tempFile = new File(TEMP_FILE_DIR + sb.toString().replace('/', '_').replace('\\', '_'));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx reply fails the status check like any other
            // non-200 code.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("unexpected response code: " + connection.getResponseCode());
            }
            FileUtils.copyInputStreamToFile(connection.getInputStream(), tempFile);
            String accessToken = customizedTokenService.getAgentAccessToken(userInfo.getCorpId());
            // A blank agent token returns null, while a download or upload IOException is only
            // logged and returns an empty string. Callers therefore see different results for the
            // two failures.
            if (StringUtils.isBlank(accessToken)) {
                log.warn("access_token is empty");
                return null;
            }
            UploadMaterialResult uploadMaterialResult = wwMaterialApi.uploadMaterial(accessToken, "image", tempFile);
            mediaId = uploadMaterialResult.getMediaId();
        } catch (IOException e) {
            log.error("applet shop getMediaId error:", e);
        } finally {
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
        return mediaId;
    }

    /**
     * Accepts a URL only for the http or https protocols with a non-blank host, and only when
     * every address the host resolves to is outside the loopback, link-local, wildcard and
     * site-local ranges. A host that cannot be resolved throws an IOException, which getMediaId
     * logs.
     */
    private static boolean isRemoteHttpUrl(URL url) throws IOException {
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            return false;
        }
        if (StringUtils.isBlank(url.getHost())) {
            return false;
        }
        for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
            if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()
                    || address.isSiteLocalAddress()) {
                return false;
            }
        }
        return true;
    }
}
