package com.syrizo.scrm.service;

/**
 * Syncs customer info for meetings, either for a whole corp or for one contact.
 */
public interface MeetingCustomerInfoService {

    /**
     * Syncs customer info for every customer of the given corp.
     */
    void syncMeetingCustomerInfo(Long corpId);


    /**
     * @param corpId 企业id
     * @param contactId 客户在企业的id
     */
    void syncMeetingCustomerInfoByContactId(Long corpId, String contactId);
}
