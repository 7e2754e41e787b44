/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the answer of getcategory, the account's categories and quota. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.category;

import java.util.List;

import lombok.Data;

@Data
public class GetCategoryResp {
    private List<Category> categories;
    private Integer quota;

    @Data
    public static class Category {
        private Integer first;
        private String firstName;
        private Integer second;
        private String secondName;
        /** 1 in review, 2 refused, 3 passed */
        private Integer auditStatus;
        private String auditReason;
    }
}
