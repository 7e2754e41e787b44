/*
 * Starts an in-memory LDAP server and keeps the main thread parked. A bind interceptor searches
 * the same server through the static field, turning account@domain names into entry DNs before the
 * server checks the password.
 */
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import java.net.InetAddress;
import java.util.List;

/**
 * In-memory LDAP directory (UnboundID) on 127.0.0.1:10389 for local runs, base dc=scrm,dc=local: it holds only its base
 * entry until a caller adds entries over LDAP. As Active Directory does, a bind as user@domain binds as the entry whose
 * sAMAccountName is user.
 */
public class LdapNode {
    static final String BASE = "dc=scrm,dc=local";
    /**
     * Shared with the interceptor, which searches through it. It is set before startListening, so
     * no bind can arrive while it is still null.
     */
    static InMemoryDirectoryServer server;

    public static void main(String[] a) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // A null schema turns off schema checking, so clients can add entries with any object
        // classes and attributes, sAMAccountName included.
        config.setSchema(null);
        // Plain LDAP on loopback only; the null socket factory means StartTLS is not offered.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 10389, null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                SimpleBindRequest bind = request.getRequest();
                String name = bind.getBindDN();
                int at = name.indexOf('@');
                // Only names with text before the @ and no = are rewritten, so a real DN such as
                // cn=x,dc=scrm,dc=local passes through unchanged.
                if (at > 0 && name.indexOf('=') < 0) {
                    List<SearchResultEntry> found = server.search(BASE, SearchScope.SUB,
                            Filter.createEqualityFilter("sAMAccountName", name.substring(0, at))).getSearchEntries();
                    // Zero matches, or more than one, leave the bind name as it was sent.
                    if (found.size() == 1) {
                        // The replacement request keeps the password and swaps only the DN.
                        request.setRequest(new SimpleBindRequest(found.get(0).getDN(), bind.getPassword().getValue()));
                    }
                }
            }
        });
        server = new InMemoryDirectoryServer(config);
        // The base entry must exist before clients can add entries under it.
        server.add("dn: " + BASE, "objectClass: domain", "dc: scrm");
        server.startListening();
        // Blocks forever so the listener keeps serving.
        Thread.currentThread().join();
    }
}
