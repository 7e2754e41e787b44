/*
 * Carries the request fields for an add-friend setup tied to a material and a channel.
 * validateParams checks that both ids are present, and convert2AddFriendConfig turns the request
 * into an AppletMarketingAddFriendConfig entity. Conversion replaces blank optional fields with
 * empty strings, writes the welcome and tags as text via JacksonUtil, and stamps the creator,
 * updater and times from the current user. The conversion does not re-check channelId, so that
 * check relies on validateParams.
 */
package com.syrizo.scrm.applet.dto.req;

import cn.mirevo.ad.common.dto.IdAndNameDto;

import com.google.common.base.Preconditions;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.dto.FriendWelcomeDto;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingAddFriendConfig;

import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class AddFriendConfigReq {
    /**
     * 素材id
     */
    private String materialId;
    /**
     * 渠道id
     */
    private String channelId;
    /**
     * 好友备注
     */
    private String addFriendRemark;
    /**
     * 好友欢迎语
     */
    private FriendWelcomeDto addFriendWelcome;
    /**
     * 好友标签
     */
    private List<IdAndNameDto> tags;

    /**
     * Null, empty or whitespace-only ids fail with Guava's IllegalArgumentException; the remark,
     * welcome and tags stay optional.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(materialId), "资料id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(channelId), "渠道id不能为空");
    }

    /**
     * The Long materialId parameter is stored instead of this object's String field, so the caller
     * supplies the parsed id. userInfo must be non-null, since bizId and the user id are read from
     * it.
     */
    public AppletMarketingAddFriendConfig convert2AddFriendConfig(CurrentUserInfo userInfo, Long materialId) {
        AppletMarketingAddFriendConfig addFriendConfig = new AppletMarketingAddFriendConfig();
        addFriendConfig.setBizId(userInfo.getBizId());
        addFriendConfig.setMaterialId(materialId);
        addFriendConfig.setChannelId(channelId);
        // A blank remark such as "  " is stored as an empty string rather than null or spaces.
        if(StringUtils.isBlank(this.addFriendRemark)){
            addFriendConfig.setAddFriendRemark("");
        }else {
            addFriendConfig.setAddFriendRemark(addFriendRemark);
        }

        if(this.addFriendWelcome == null){
            addFriendConfig.setWelcomeContent("");
        }else {
            addFriendConfig.setWelcomeContent(JacksonUtil.obj2Str(addFriendWelcome));
        }

        // A null or empty tag list becomes an empty string; otherwise the list is serialized to
        // text.
        if(CollectionUtils.isEmpty(tags)) {
            addFriendConfig.setTagIds("");
        }else {
            addFriendConfig.setTagIds(JacksonUtil.obj2Str(this.tags));
        }
        addFriendConfig.setCreateBy(userInfo.getId());
        addFriendConfig.setUpdateBy(userInfo.getId());
        // A single Date instance is shared, so creation and update times are identical on a new
        // record.
        Date curDate = new Date();
        addFriendConfig.setCreateTime(curDate);
        addFriendConfig.setUpdateTime(curDate);

        return addFriendConfig;
    }


}
