package com.syrizo.scrm.applet.dto.req.setting;

import lombok.Data;

/**
 * 小程序页面展示设置（存为 applet_config 的 JSON 内容，默认值取 scrm.applet.viewSetting.default）
 */
@Data
public class ViewSettingReq {
    /**
     * 资料页设置
     */
    private MaterialSetting material;
    /**
     * 分类设置
     */
    private CategorySetting category;

    /**
     * Either nested object may be null, and no field in them is range-checked here.
     */
    @Data
    public static class MaterialSetting {
        /**
         * 是否展示区域组件，1 展示
         */
        private Integer showArea;
    }

    @Data
    public static class CategorySetting {
        /**
         * 分类层级
         */
        private Integer level;
    }
}
