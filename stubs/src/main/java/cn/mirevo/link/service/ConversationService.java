/* Stand-in for the link service's conversation API (outside code): chat room operations run through members' phone clients. The program only injects it; none of its operations is called. */
package cn.mirevo.link.service;

import org.springframework.stereotype.Service;

@Service("linkConversationService")
public class ConversationService {
}
