/*
 * Request body for adding an applet material. The caller runs validateParams against the current
 * view settings before using the fields. The method both checks and normalizes the object in
 * place: null category ids become empty strings, a null initNumber becomes 0, and backup members
 * are cleared unless the QR code mode needs them. Each failed check throws
 * IllegalArgumentException from Guava Preconditions, and the method stops at the first failure.
 */
package com.syrizo.scrm.material.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.applet.dto.req.setting.ViewSettingReq;
import com.syrizo.scrm.enums.AuthConfigEnum;
import com.syrizo.scrm.enums.GroupConfigEnum;
import com.syrizo.scrm.enums.QrcodeConfigEnum;

import java.util.List;
import java.util.Set;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Data
public class AppletMaterialAddReq {


    private String areaCode;

    private String firstCategoryId;

    private String secondCategoryId;

    private String title;

    private String picUrl;

    private Long initNumber = 0L;

    private Set<String> tagIds;

    private Integer authConfig;

    private Integer qrcodeConfig;

    private Set<String> weworkUserNums;

    private Integer groupConfig;

    private List<MaterialGroupDto> groupDtos;


    /**
     * A null viewSettingReq or a null material inside it throws NullPointerException before any
     * check runs.
     */
    public void validateParams(final ViewSettingReq viewSettingReq) {
        // 区域参数校验
        if (NumberUtils.INTEGER_ONE.equals(viewSettingReq.getMaterial().getShowArea())) {
            // The area is on only when showArea equals Integer 1, so a null showArea counts as
            // off.
            Preconditions.checkArgument(StringUtils.isNotBlank(areaCode),"区域编码不能为空");
        } else {
            // With the area off, a non-blank areaCode is rejected; for example, showArea 0 with
            // areaCode "x" fails.
            Preconditions.checkArgument(StringUtils.isBlank(areaCode),"未开启区域组件,不需要设置区域的值");
        }
        // 未填写分类时置为空字符串
        if (firstCategoryId == null){
            // Only null is replaced, so a blank string such as " " is kept as it is.
            firstCategoryId = "";
        }
        if (secondCategoryId == null){
            secondCategoryId = "";
        }

        Preconditions.checkArgument(StringUtils.isNotBlank(title), "标题不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(picUrl),"图片地址不能为空");
        // 配置校验
        Preconditions.checkArgument(authConfig != null,"授权配置值不能为空");
        // get returns null for an unknown code, and that null is what marks the value as invalid.
        Preconditions.checkArgument(AuthConfigEnum.get(authConfig) != null,"授权配置值不合法");
        Preconditions.checkArgument(qrcodeConfig != null,"二维码设置值不能为空");
        QrcodeConfigEnum qrcodeConfigEnum = QrcodeConfigEnum.get(qrcodeConfig);
        Preconditions.checkArgument(qrcodeConfigEnum != null,"二维码设置值不合法");
        // Only SPREAD_STAFF_CODE needs a non-empty member set; every other mode discards any
        // submitted members.
        if (qrcodeConfigEnum == QrcodeConfigEnum.SPREAD_STAFF_CODE) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(weworkUserNums),"备用成员不能为空");
        } else {
           weworkUserNums = null;
        }
        if (initNumber == null){
            // The field starts at 0L, but a setter can still put null here, so it is reset.
            initNumber = 0L;
        }
        Preconditions.checkArgument(groupConfig != null,"分组值不能为空");
        GroupConfigEnum groupConfigEnum = GroupConfigEnum.get(groupConfig);
        // groupConfigEnum is used only for this validity check.
        Preconditions.checkArgument(groupConfigEnum != null,"分组值不合法");
    }

}
