/* Stand-in for the WeChat Work SDK (outside code): the filled-in form of oa/applyevent. */
package cn.mirevo.wework.sdk.api.req;

import java.util.List;
import lombok.Data;

@Data
public class ApplyData {
    private List<Content> contents;
}
