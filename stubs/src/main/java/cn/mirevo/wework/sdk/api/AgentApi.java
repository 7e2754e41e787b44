/* Stand-in for the WeChat Work SDK (outside code): the app (agent) API client; the program's beans take it in, none of its calls is used yet. */
package cn.mirevo.wework.sdk.api;

import org.springframework.stereotype.Component;

@Component
public class AgentApi extends WeworkApiSupport {
}
