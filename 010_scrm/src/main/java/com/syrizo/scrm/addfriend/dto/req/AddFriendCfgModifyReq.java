/*
 * Request to change add-friend settings for every user in the id list at once, with one DTO each
 * for skip-verify, tag, remark and welcome settings.
 */
package com.syrizo.scrm.addfriend.dto.req;

import com.syrizo.scrm.addfriend.dto.AttachTagDto;
import com.syrizo.scrm.addfriend.dto.RemarkDto;
import com.syrizo.scrm.addfriend.dto.SkipVerifyDto;
import com.syrizo.scrm.addfriend.dto.WelcomeDto;

import java.util.List;

import lombok.Data;

@Data
public class AddFriendCfgModifyReq {
    private List<String> weworkUserIds;
    private SkipVerifyDto skipVerify;
    private AttachTagDto attachTag;
    private RemarkDto remark;
    private WelcomeDto welcome;
}
