/* Stand-in for the pay service's pay-configuration service (outside code): each corp's default pay group, its pay groups with their channel entries and the refunds' merchant accounts, in memory; a corp has none until a test's own call sets one. */
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.PayConfigBaseReq;
import cn.mirevo.pay.business.dto.request.PayConfigGroupQuery;
import cn.mirevo.pay.business.dto.request.PayConfigGroupReq;
import cn.mirevo.pay.business.dto.request.PayConfigListReq;
import cn.mirevo.pay.business.dto.response.PayConfigGroup;
import cn.mirevo.pay.business.dto.response.PayConfigGroupDto;
import cn.mirevo.pay.business.dto.response.PayConfigGroupDtoResp;
import cn.mirevo.pay.business.dto.response.PayConfigGroupItem;
import cn.mirevo.pay.business.dto.response.PayConfigGroupItemResp;
import cn.mirevo.pay.business.dto.response.PayConfigListResp;
import cn.mirevo.pay.business.dto.response.RefundMchInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Service;

@Service
public class ScrmPayConfigService {

    private final Map<String, String> defaultGroupKeys = new ConcurrentHashMap<>();
    /** group key to pay group (with its corp and channel entries). */
    private final Map<String, PayConfigGroupDto> groups = new ConcurrentHashMap<>();
    /** refund serial number to the merchant account the refund was paid from. */
    private final Map<String, RefundMchInfo> refunds = new ConcurrentHashMap<>();

    /** The corp's default pay group key, or null when it has none. */
    public String getDefaultGroupKey(PayConfigBaseReq req) {
        return req.getCorpId() == null ? null : defaultGroupKeys.get(req.getCorpId());
    }

    /** Stub-only, standing for the pay configuration screens: sets the corp's default pay group. */
    public void setDefaultGroupKey(String corpId, String groupKey) {
        defaultGroupKeys.put(corpId, groupKey);
    }

    /** The channel entries of the corp's pay group (none for an unknown group). */
    public PayConfigGroupItemResp queryConfigGroupItems(PayConfigGroupReq req) {
        PayConfigGroupDto group = groups.get(String.valueOf(req.getGroupKey()));
        PayConfigGroupItemResp resp = new PayConfigGroupItemResp();
        resp.setList(group == null || !Objects.equals(group.getCorpId(), req.getCorpId()) ? new ArrayList<>() : new ArrayList<>(group.getDetail()));
        return resp;
    }

    /** The corp's pay groups with those keys. */
    public PayConfigGroupDtoResp queryConfigGroup(PayConfigGroupQuery query) {
        PayConfigGroupDtoResp resp = new PayConfigGroupDtoResp();
        resp.setList(query.getGroupKeys() == null ? new ArrayList<>() : query.getGroupKeys().stream().map(groups::get)
                .filter(g -> g != null && Objects.equals(g.getCorpId(), query.getCorpId())).collect(Collectors.toList()));
        return resp;
    }

    /** The corp's pay configurations of the channel asked for, from its pay groups' channel entries (all of them enabled). */
    public PayConfigListResp queryConfigList(PayConfigListReq req) {
        List<PayConfigGroup> list = new ArrayList<>();
        if (req.getEnable() == null || req.getEnable() == 1) {
            groups.values().stream().filter(g -> Objects.equals(g.getCorpId(), req.getCorpId()) && g.getDetail() != null)
                    .flatMap(g -> g.getDetail().stream())
                    .filter(item -> req.getPayChannelType() == null || Objects.equals(item.getPayChannelType(), req.getPayChannelType()))
                    .forEach(item -> {
                        PayConfigGroup config = new PayConfigGroup();
                        config.setGroupKey(item.getGroupKey());
                        config.setNum(item.getNum());
                        config.setPayChannelType(item.getPayChannelType());
                        config.setAppId(item.getAppId());
                        config.setMchId(item.getMchId());
                        config.setEnable(1);
                        list.add(config);
                    });
        }
        PayConfigListResp resp = new PayConfigListResp();
        resp.setList(list);
        return resp;
    }

    /** The pay groups with those keys, of any corp. */
    public List<PayConfigGroupDto> queryConfigGroupByGroupKeys(Collection<String> groupKeys) {
        return groupKeys.stream().filter(Objects::nonNull).map(groups::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** The merchant accounts the refunds with those serial numbers were paid from. */
    public List<RefundMchInfo> getRefundMchInfo(Collection<String> refundSerialNos) {
        return refundSerialNos.stream().filter(Objects::nonNull).map(refunds::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** Stub-only, standing for the pay configuration screens: sets up a corp's pay group with its channel entries. */
    public void addConfigGroup(PayConfigGroupDto group) {
        group.getDetail().forEach(item -> item.setGroupKey(group.getGroupKey()));
        groups.put(group.getGroupKey(), group);
    }

    /** Stub-only, standing for the pay service's refunds: records the merchant account a refund was paid from. */
    public void addRefund(String refundSerialNo, String mchId) {
        RefundMchInfo info = new RefundMchInfo();
        info.setRefundSerialNo(refundSerialNo);
        info.setMchId(mchId);
        refunds.put(refundSerialNo, info);
    }
}
