/* Stand-in for the WeChat Work SDK (outside code): the body of a news message, its articles. */
package cn.mirevo.wework.sdk.entity.msg;

import java.util.List;
import lombok.Data;

@Data
public class News {
    private List<Article> articles;
}
