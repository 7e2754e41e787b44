/*
 * Logs users in against an LDAP directory by opening a context bound with the username plus the
 * configured domain suffix and the given password. A successful bind is followed by a search for a
 * person entry whose sAMAccountName equals the username, and the first match's account name goes
 * into the session. getStaffByUsername repeats that search for cache misses in getUserInfo.
 * StaffAttributesMapper turns the name and samaccountname attributes of each entry into a Staff.
 */
package com.syrizo.scrm.roc.strategy;

import com.syrizo.scrm.roc.dto.Staff;
import com.syrizo.scrm.roc.dto.response.LoginRespDto;
import com.syrizo.scrm.roc.service.StaffService;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.ldap.support.LdapUtils;

public class LdapAuthStrategy extends AbstractAuthStrategy implements StaffService {

    private static final Logger log = LoggerFactory.getLogger(LdapAuthStrategy.class);

    private LdapTemplate ldapTemplate;

    private String ldapDomainName;

    public void init() {
        log.info("Ldap staff service is initialized.");
    }

    @Override
    public LoginRespDto authenticate(String username, String password, HttpSession httpSession) {
        LoginRespDto loginRespDto = new LoginRespDto();
        if (StringUtils.isBlank(username)) {
            loginRespDto.setMsg("用户名不能为空");
            loginRespDto.setResult(false);
            return loginRespDto;
        }
        if (StringUtils.isBlank(password)) {
            loginRespDto.setMsg("密码不能为空");
            loginRespDto.setResult(false);
            return loginRespDto;
        }
        // The domain name is concatenated with no separator, so the configured value must begin
        // with whatever join the directory expects.
        String userDn = username + ldapDomainName;
        DirContext ctx = null;
        List<Staff> list = null;
        try {
            // Binding with these credentials is the password check; a rejected bind throws and
            // lands in the catch block, so the result becomes true only after the bind returns.
            ctx = ldapTemplate.getContextSource().getContext(userDn, password);
            loginRespDto.setResult(true);
            // A failure in this search also reaches the catch, turning the result back to false
            // even though the bind succeeded.
            list = ldapTemplate.search(
                    LdapQueryBuilder.query()
                            .where("objectclass").is("person")
                            .and("sAMAccountName").is(username),
                    new StaffAttributesMapper()
            );
        } catch (Exception ex) {
            log.error("login failed username={}", username, ex);
            loginRespDto.setMsg("用户名或密码错误");
            loginRespDto.setResult(false);
        } finally {
            // Closes the bound context whether the bind or search failed or not; ctx is still null
            // when the bind itself threw.
            LdapUtils.closeContext(ctx);
        }
        if (CollectionUtils.isNotEmpty(list)) {
            Staff staff = list.get(0);
            //本地写入登录用户名
            httpSession.setAttribute(ROC_LOGIN_USER_NAME, staff.getUsername());
        }
        return loginRespDto;
    }

    @Override
    public Staff getStaffByUsername(String sAMAccountName) {
        List<Staff> list = ldapTemplate.search(
                LdapQueryBuilder.query()
                        .where("objectclass").is("person")
                        .and("sAMAccountName").is(sAMAccountName),
                new StaffAttributesMapper()
        );
        // Returns the first entry when several share the account name, or null when none match.
        return CollectionUtils.isNotEmpty(list) ? list.get(0) : null;
    }

    private static class StaffAttributesMapper implements AttributesMapper<Staff> {

        @Override
        public Staff mapFromAttributes(Attributes attrs) throws NamingException {
            if (log.isDebugEnabled()) {
                log.debug("attrs:{}", attrs);
            }

            Staff staff = new Staff();
            // Attributes.get returns null for a missing attribute, so an entry lacking name or
            // samaccountname throws here.
            staff.setName((String) attrs.get("name").get());
            staff.setUsername((String) attrs.get("samaccountname").get());
            return staff;
        }
    }

    public void setLdapTemplate(LdapTemplate ldapTemplate) {
        this.ldapTemplate = ldapTemplate;
    }

    public void setLdapDomainName(String ldapDomainName) {
        this.ldapDomainName = ldapDomainName;
    }
}
