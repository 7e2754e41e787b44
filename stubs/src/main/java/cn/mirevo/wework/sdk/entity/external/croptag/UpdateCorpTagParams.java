/* Stand-in for the WeChat Work SDK (outside code): the body of WeChat's edit_corp_tag (a tag or tag group renamed). */
package cn.mirevo.wework.sdk.entity.external.croptag;

import lombok.Data;

@Data
public class UpdateCorpTagParams {
    /** A tag id or a tag group id. */
    private String id;
    private String name;
    private Long order;
}
