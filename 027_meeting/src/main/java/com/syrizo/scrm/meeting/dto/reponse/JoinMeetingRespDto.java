/*
 * Builds one row of a meeting attendance list from lookup maps that the caller has already loaded,
 * and runs no queries of its own. Three static buildDto overloads each start from a different
 * record: a send record, a join/quit log together with its meeting, or a bare member number. Each
 * overload first fills member and customer identity from the user and contact maps. It then fills
 * attendance times, duration and completion ratio, taking the aggregated MeetingTimeDto keyed by
 * the log's bjyNumber when there is one and the single log otherwise. Shared private helpers build
 * the "a_b" map keys, turn zero durations into null and format the completion ratio.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;

import com.syrizo.scrm.common.enums.MeetingSource;
import com.syrizo.scrm.common.enums.MeetingType;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.meeting.entity.MeetingSendDetail;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingReqDto;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import static org.apache.commons.lang3.math.NumberUtils.INTEGER_ONE;
import static org.apache.commons.lang3.math.NumberUtils.INTEGER_ZERO;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString that the builders below
 * rely on. Every field starts null, and the builders fill only the fields their case reaches.
 */
@Data
public class JoinMeetingRespDto {

    /**
     * Member number taken from the source record. It is the first half of most composite keys made
     * by buildKey.
     */
    private String weworkUserNum;

    private String memberNickname;

    private String memberAvatar;

    private Date memberJoinTime;

    private Date memberQuitTime;

    /**
     * Stays null for a zero duration because getDurationNoZero maps 0 to null.
     */
    private Integer memberDuration;

    /**
     * Set only for internal-meeting rows and member-only rows, from the count map keyed by
     * bjyNumber.
     */
    private Integer memberCount;

    private String customerId;

    private String customerNickname;

    private String customerAvatar;

    private Date customerJoinTime;

    private Date customerQuitTime;

    /**
     * Same zero-to-null rule as memberDuration.
     */
    private Integer customerDuration;

    /**
     * Set from the count map looked up by the log's bjyNumber, so a missing entry leaves it null.
     */
    private Integer customerCount;

    //微信渠道
    private Integer customerSource;

    /**
     * Holds either a MeetingSource description or a channel name from channelMap, matching
     * whichever value was last written to customerSource.
     */
    private String customerSourceDesc;

    /**
     * The log's bjyNumber, which is also the key into timeDtoMap and the join count maps.
     */
    private String customerBjyNumber;

    /**
     * Looked up in forwardCountMap by the log's "weworkUserNum_contactId" key; null when absent.
     */
    private Integer forwardCount;

    //发送状态，(0未发送 1已发送)
    private Integer sendStatus;

    /**
     * 0 until a join/quit log is found for the row, then 1. The log-based overload always sets 1.
     */
    private Integer joinStatus;

    private String customerCorpName;
    // 手机号码
    private String customerPhone;

    /**
     * Always a four-decimal string such as "0.5000" when set, produced by getCompletePercent.
     */
    private String completePercent;

    private String customerNum;

    /**
     * Builds a row for one send record, so a customer who was invited but never joined still
     * appears with joinStatus 0. weworkUserMap, weworkContactMap and reqDto must be non-null. When
     * a join log is found, channelMap and timeDtoMap must be non-null too, because they are used
     * without checks. The other maps are optional and skipped when null.
     */
    public static JoinMeetingRespDto buildDto(MeetingSendDetail meetingSendDetail,
                                              Map<String, WeworkUser> weworkUserMap, Map<String, WeworkContact> weworkContactMap,
                                              Map<String, List<MeetingJoinQuitLog>> customerHasJoinMap,
                                              Map<String, Integer> customerJoinCountMap, Map<String,Integer> forwardCountMap, Map<Long, String> channelMap,
                                              Map<String, List<MeetingSendDetail>> customerHasRemindMap, JoinMeetingReqDto reqDto, Map<String, String> weworkUserNum2IdMap,
                                              Map<String, WeworkContactRelation> weworkContactRelationMap, Map<String, MeetingTimeDto> timeDtoMap, Long meetingLength) {
        JoinMeetingRespDto joinMeetingRespDto = new JoinMeetingRespDto();
        joinMeetingRespDto.setWeworkUserNum(meetingSendDetail.getWeworkUserNum());
        // Set from the send record first, so the row keeps a customer id even when no
        // WeworkContact is found.
        joinMeetingRespDto.setCustomerId(meetingSendDetail.getContactId());

        WeworkUser weworkUser = weworkUserMap.get(meetingSendDetail.getWeworkUserNum());
        if (Objects.nonNull(weworkUser)) {
            joinMeetingRespDto.setMemberNickname(weworkUser.getName());
            joinMeetingRespDto.setMemberAvatar(weworkUser.getAvatar());
        }

        WeworkContact weworkContact = weworkContactMap.get(meetingSendDetail.getContactId());
        if (Objects.nonNull(weworkContact)) {
            joinMeetingRespDto.setCustomerId(weworkContact.getContactId());
            joinMeetingRespDto.setCustomerNickname(weworkContact.getName());
            joinMeetingRespDto.setCustomerAvatar(weworkContact.getAvatar());
            joinMeetingRespDto.setCustomerNum(weworkContact.getCustomerNum());
            joinMeetingRespDto.setCustomerCorpName(weworkContact.getCorpName());
            joinMeetingRespDto.setCustomerNum(weworkContact.getCustomerNum());
        }

        //覆盖微信昵称为该成员设置备注
        if (Objects.nonNull(weworkUserNum2IdMap) && Objects.nonNull(weworkContactRelationMap) && Objects.nonNull(meetingSendDetail.getContactId())) {
            // Unlike the other keys, this one is built from the member's id taken from
            // weworkUserNum2IdMap rather than from the member number. If the id is missing, the
            // key becomes "null_<contactId>", and it matches only if the relation map holds that
            // exact string.
            String key = buildKey(weworkUserNum2IdMap.get(meetingSendDetail.getWeworkUserNum()), meetingSendDetail.getContactId());
            WeworkContactRelation weworkContactRelation = weworkContactRelationMap.get(key);
            if (Objects.nonNull(weworkContactRelation) && Objects.nonNull(weworkContactRelation.getRemark())) {
                joinMeetingRespDto.setCustomerNickname(weworkContactRelation.getRemark());
            }
        }

        // The request's send-status filter becomes the default. For example, a request with
        // sendStatus 1 marks every row 1, while a null filter gives 0 before the reminder check
        // below.
        int sendStatus = Objects.isNull(reqDto.getSendStatus()) ? INTEGER_ZERO : reqDto.getSendStatus();
        joinMeetingRespDto.setSendStatus(sendStatus);
        // A reminder record under "weworkUserNum_contactId" forces the status to 1, whatever the
        // request said.
        if (Objects.nonNull(customerHasRemindMap) && customerHasRemindMap.containsKey(buildKey(meetingSendDetail.getWeworkUserNum(), meetingSendDetail.getContactId()))) {
            //发送状态 已发送
            joinMeetingRespDto.setSendStatus(INTEGER_ONE);
        }

        joinMeetingRespDto.setJoinStatus(INTEGER_ZERO);
        if(Objects.nonNull(customerHasJoinMap)){
            String key = buildKey(meetingSendDetail.getWeworkUserNum(), meetingSendDetail.getContactId());
            if (customerHasJoinMap.containsKey(key)) {
                List<MeetingJoinQuitLog> meetingJoinQuitLogs = customerHasJoinMap.get(key);
                if (CollectionUtils.isNotEmpty(meetingJoinQuitLogs)) {
                    // Only the first log in the list is used, so the caller's ordering of each
                    // list decides which visit the row describes.
                    MeetingJoinQuitLog meetingJoinQuitLog = meetingJoinQuitLogs.get(0);
                    if (Objects.nonNull(meetingJoinQuitLog)) {
                        if (Objects.nonNull(customerJoinCountMap)) {
                            // Keyed by bjyNumber rather than by the user/contact pair.
                            joinMeetingRespDto.setCustomerCount(customerJoinCountMap.get(meetingJoinQuitLog.getBjyNumber()));
                        }
                        Long channelId = meetingJoinQuitLog.getChannelId();
                        if (channelId != null && channelMap.containsKey(channelId)) {
                            String channelName = channelMap.get(channelId);
                            joinMeetingRespDto.setCustomerSource(channelId.intValue());
                            joinMeetingRespDto.setCustomerSourceDesc(channelName);
                        }
                        if(Objects.nonNull(forwardCountMap)) {
                            joinMeetingRespDto.setForwardCount(forwardCountMap.get(buildKey(meetingJoinQuitLog.getWeworkUserNum(), meetingJoinQuitLog.getContactId())));
                        }
                        String bjyNumber = meetingJoinQuitLog.getBjyNumber();
                        // Aggregated times across all visits of this bjyNumber are preferred.
                        // Without them, the single log's own join time, quit time and duration are
                        // used.
                        MeetingTimeDto meetingTimeDto = timeDtoMap.get(bjyNumber);
                        if(meetingTimeDto != null) {
                            joinMeetingRespDto.setCustomerJoinTime(meetingTimeDto.getFirstJoinTime());
                            joinMeetingRespDto.setCustomerQuitTime(meetingTimeDto.getLastQuitTime());
                            Integer duration = getDurationNoZero(meetingTimeDto.getTotalDuration());
                            joinMeetingRespDto.setCustomerDuration(duration);
                            // With meetingLength null, the percent falls back to "0.0000". A zero
                            // duration becomes null first, which also yields "0.0000".
                            String percent = getCompletePercent(duration, meetingLength);
                            joinMeetingRespDto.setCompletePercent(percent);
                        } else {
                            joinMeetingRespDto.setCustomerJoinTime(meetingJoinQuitLog.getJoinTime());
                            joinMeetingRespDto.setCustomerQuitTime(meetingJoinQuitLog.getQuitTime());
                            Integer duration = getDurationNoZero(meetingJoinQuitLog.getDuration());
                            joinMeetingRespDto.setCustomerDuration(duration);
                            String percent = getCompletePercent(duration, meetingLength);
                            joinMeetingRespDto.setCompletePercent(percent);
                        }
                        joinMeetingRespDto.setCustomerSource(meetingJoinQuitLog.getSource());
                        joinMeetingRespDto.setCustomerSourceDesc(MeetingSource.get(meetingJoinQuitLog.getSource()).getDesc());
                        // Set only after a non-null first log is found, so an empty list or a null
                        // entry leaves the row at 0.
                        joinMeetingRespDto.setJoinStatus(INTEGER_ONE);
                        joinMeetingRespDto.setCustomerBjyNumber(meetingJoinQuitLog.getBjyNumber());
                    }
                }
            }
        }

        return joinMeetingRespDto;
    }

    /**
     * Builds a row for one join/quit log, so joinStatus is always 1. The meeting's type decides
     * whether times, duration and send status go to the customer fields or to the member fields.
     * meeting, weworkUserMap, weworkContactMap, customerDetailRespMap, timeDtoMap and channelMap
     * must be non-null, because each is dereferenced without a check.
     */
    public static JoinMeetingRespDto buildDto(MeetingJoinQuitLog meetingJoinQuitLog, Meeting meeting,
                                              Map<String, WeworkUser> weworkUserMap, Map<String, WeworkContact> weworkContactMap,
                                              Map<String, Integer> customerJoinCountMap, Map<String,Integer> forwardCountMap,
                                              Map<Long, String> channelMap,
                                              Set<String> hasRemindSet, Map<String, String> weworkUserNum2IdMap,
                                              Map<String, WeworkContactRelation> weworkContactRelationMap, Map<String, MeetingTimeDto> timeDtoMap, Long meetingLength, Map<String, CustomerDetailResp> customerDetailRespMap) {
        JoinMeetingRespDto joinMeetingRespDto = new JoinMeetingRespDto();
        joinMeetingRespDto.setWeworkUserNum(meetingJoinQuitLog.getWeworkUserNum());
        joinMeetingRespDto.setCustomerId(meetingJoinQuitLog.getContactId());

        WeworkUser weworkUser = weworkUserMap.get(meetingJoinQuitLog.getWeworkUserNum());
        if (Objects.nonNull(weworkUser)) {
            joinMeetingRespDto.setMemberNickname(weworkUser.getName());
            joinMeetingRespDto.setMemberAvatar(weworkUser.getAvatar());
        }
        WeworkContact weworkContact = weworkContactMap.get(meetingJoinQuitLog.getContactId());

        if (Objects.nonNull(weworkContact)) {
            joinMeetingRespDto.setCustomerId(weworkContact.getContactId());
            joinMeetingRespDto.setCustomerNickname(weworkContact.getName());
            joinMeetingRespDto.setCustomerAvatar(weworkContact.getAvatar());
            joinMeetingRespDto.setCustomerCorpName(weworkContact.getCorpName());
            joinMeetingRespDto.setCustomerNum(weworkContact.getCustomerNum());
        } 
        // 客户中心上面的客户
        CustomerDetailResp meetingCustomerInfos = customerDetailRespMap.get(meetingJoinQuitLog.getNum());
        // The customer-centre record is looked up by the log's num. It only fills blanks, so the
        // avatar and customer number from WeworkContact win when both exist.
        if (Objects.nonNull(meetingCustomerInfos)) {
            if (StringUtils.isBlank(joinMeetingRespDto.getCustomerAvatar())) {
                joinMeetingRespDto.setCustomerAvatar(meetingCustomerInfos.getAvatar());
            }
            if (StringUtils.isBlank(joinMeetingRespDto.getCustomerNum())) {
                joinMeetingRespDto.setCustomerNum(meetingCustomerInfos.getCustomerNum());
            }
        }

        //覆盖微信昵称为该成员设置备注
        if (Objects.nonNull(weworkUserNum2IdMap) && Objects.nonNull(weworkContactRelationMap) && Objects.nonNull(meetingJoinQuitLog.getContactId())) {
            String key = buildKey(weworkUserNum2IdMap.get(meetingJoinQuitLog.getWeworkUserNum()), meetingJoinQuitLog.getContactId());
            WeworkContactRelation weworkContactRelation = weworkContactRelationMap.get(key);
            if (Objects.nonNull(weworkContactRelation) && Objects.nonNull(weworkContactRelation.getRemark())) {
                joinMeetingRespDto.setCustomerNickname(weworkContactRelation.getRemark());
            }
        }

        // Looked up once, before the branch, and shared by the external and internal cases.
        String bjyNumber = meetingJoinQuitLog.getBjyNumber();
        MeetingTimeDto meetingTimeDto = timeDtoMap.get(bjyNumber);
        // A meeting whose type equals neither value skips both branches. Times, duration, percent,
        // send status and counts then all stay null.
        if (MeetingType.EXTERNAL_MEETING.getValue() == meeting.getType()) {
            if(meetingTimeDto != null) {
                joinMeetingRespDto.setCustomerJoinTime(meetingTimeDto.getFirstJoinTime());
                joinMeetingRespDto.setCustomerQuitTime(meetingTimeDto.getLastQuitTime());
                Integer duration = getDurationNoZero(meetingTimeDto.getTotalDuration());
                joinMeetingRespDto.setCustomerDuration(duration);
                String percent = getCompletePercent(duration, meetingLength);
                joinMeetingRespDto.setCompletePercent(percent);
            } else {
                joinMeetingRespDto.setCustomerJoinTime(meetingJoinQuitLog.getJoinTime());
                joinMeetingRespDto.setCustomerQuitTime(meetingJoinQuitLog.getQuitTime());
                Integer duration = getDurationNoZero(meetingJoinQuitLog.getDuration());
                joinMeetingRespDto.setCustomerDuration(duration);
                String percent = getCompletePercent(duration, meetingLength);
                joinMeetingRespDto.setCompletePercent(percent);
            }
            // Written before the channel lookup further down, which replaces both source fields
            // when the log's channel is known.
            joinMeetingRespDto.setCustomerSource(meetingJoinQuitLog.getSource());
            joinMeetingRespDto.setCustomerSourceDesc(MeetingSource.get(meetingJoinQuitLog.getSource()).getDesc());

            // External meetings match reminders by the "weworkUserNum_contactId" pair, e.g.
            // "u1_c9". An empty or null set gives 0.
            if (CollectionUtils.isNotEmpty(hasRemindSet) && hasRemindSet.contains(buildKey(meetingJoinQuitLog.getWeworkUserNum(), meetingJoinQuitLog.getContactId()))) {
                joinMeetingRespDto.setSendStatus(INTEGER_ONE);
            } else {
                joinMeetingRespDto.setSendStatus(INTEGER_ZERO);
            }

            if (Objects.nonNull(customerJoinCountMap)) {
                joinMeetingRespDto.setCustomerCount(customerJoinCountMap.get(meetingJoinQuitLog.getBjyNumber()));
            }
        } else if (MeetingType.INTERNAL_MEETING.getValue() == meeting.getType()) {
            if(meetingTimeDto != null) {
                joinMeetingRespDto.setMemberJoinTime(meetingTimeDto.getFirstJoinTime());
                joinMeetingRespDto.setMemberQuitTime(meetingTimeDto.getLastQuitTime());
                Integer duration = getDurationNoZero(meetingTimeDto.getTotalDuration());
                joinMeetingRespDto.setMemberDuration(duration);
                String percent = getCompletePercent(duration, meetingLength);
                joinMeetingRespDto.setCompletePercent(percent);
            } else {
                joinMeetingRespDto.setMemberJoinTime(meetingJoinQuitLog.getJoinTime());
                joinMeetingRespDto.setMemberQuitTime(meetingJoinQuitLog.getQuitTime());
                Integer duration = getDurationNoZero(meetingJoinQuitLog.getDuration());
                joinMeetingRespDto.setMemberDuration(duration);
                String percent = getCompletePercent(duration, meetingLength);
                joinMeetingRespDto.setCompletePercent(percent);
            }

            // Internal meetings match reminders by member number alone, e.g. "u1", since the
            // participant is a member rather than a contact.
            if (CollectionUtils.isNotEmpty(hasRemindSet) && hasRemindSet.contains(meetingJoinQuitLog.getWeworkUserNum())) {
                joinMeetingRespDto.setSendStatus(INTEGER_ONE);
            } else {
                joinMeetingRespDto.setSendStatus(INTEGER_ZERO);
            }

            if (Objects.nonNull(customerJoinCountMap)) {
                // Internal rows store the join count in memberCount and leave customerCount null.
                joinMeetingRespDto.setMemberCount(customerJoinCountMap.get(meetingJoinQuitLog.getBjyNumber()));
            }
        }

        // Runs after the type branch, so a channel id present in channelMap takes precedence over
        // the MeetingSource value set earlier.
        Long channelId = meetingJoinQuitLog.getChannelId();
        if (channelId != null && channelMap.containsKey(channelId)) {
            String channelName = channelMap.get(channelId);
            joinMeetingRespDto.setCustomerSource(channelId.intValue());
            joinMeetingRespDto.setCustomerSourceDesc(channelName);
        }
        if(Objects.nonNull(forwardCountMap)) {
            joinMeetingRespDto.setForwardCount(forwardCountMap.get(buildKey(meetingJoinQuitLog.getWeworkUserNum(), meetingJoinQuitLog.getContactId())));
        }
        joinMeetingRespDto.setCustomerBjyNumber(meetingJoinQuitLog.getBjyNumber());
        joinMeetingRespDto.setJoinStatus(INTEGER_ONE);
        // The phone comes only from the log, and a blank value leaves the field null.
        if (StringUtils.isNotBlank(meetingJoinQuitLog.getBjyMobile())) {
            joinMeetingRespDto.setCustomerPhone(meetingJoinQuitLog.getBjyMobile());
        }
        // Runs after the remark override, so the nickname order is contact name, then remark, then
        // the log's name only if the result is still blank.
        if (StringUtils.isBlank(joinMeetingRespDto.getCustomerNickname())) {
            joinMeetingRespDto.setCustomerNickname(meetingJoinQuitLog.getBjyName());
        }
        // Runs after the customer-centre fallback, so the log's avatar is the last resort.
        if (StringUtils.isBlank(joinMeetingRespDto.getCustomerAvatar())) {
            joinMeetingRespDto.setCustomerAvatar(meetingJoinQuitLog.getBjyAvatar());
        }

        return joinMeetingRespDto;
    }

    /**
     * Builds a row keyed by member number alone, joined to at most one log through
     * meetingJoinQuitLogMap. A member with no entry, or a null entry, gets joinStatus 0 and only
     * name and avatar. timeDtoMap and channelMap must be non-null once a log is found.
     */
    public static JoinMeetingRespDto buildDto(String weworkUserNum,
                                              Map<String, WeworkUser> meetingUserMap,
                                              Map<String, MeetingJoinQuitLog> meetingJoinQuitLogMap,
                                              Map<String, Integer> meetingJoinQuitLogCountMap, Map<String,Integer> forwardCountMap, Map<Long, String> channelMap,
                                              Map<String, MeetingTimeDto> timeDtoMap, Long meetingLength) {
        JoinMeetingRespDto joinMeetingRespDto = new JoinMeetingRespDto();
        joinMeetingRespDto.setWeworkUserNum(weworkUserNum);
        WeworkUser weworkUser = meetingUserMap.get(weworkUserNum);
        if (Objects.nonNull(weworkUser)) {
            joinMeetingRespDto.setMemberNickname(weworkUser.getName());
            joinMeetingRespDto.setMemberAvatar(weworkUser.getAvatar());
        }

        joinMeetingRespDto.setJoinStatus(INTEGER_ZERO);
        if (Objects.nonNull(meetingJoinQuitLogMap)&&meetingJoinQuitLogMap.containsKey(weworkUserNum)) {
            MeetingJoinQuitLog meetingJoinQuitLog = meetingJoinQuitLogMap.get(weworkUserNum);
            if (Objects.nonNull(meetingJoinQuitLog)) {
                joinMeetingRespDto.setJoinStatus(INTEGER_ONE);
                String bjyNumber = meetingJoinQuitLog.getBjyNumber();
                // Same preference as the other builders: aggregated times for this bjyNumber
                // first, then the single log.
                MeetingTimeDto meetingTimeDto = timeDtoMap.get(bjyNumber);
                if(meetingTimeDto != null) {
                    joinMeetingRespDto.setMemberJoinTime(meetingTimeDto.getFirstJoinTime());
                    joinMeetingRespDto.setMemberQuitTime(meetingTimeDto.getLastQuitTime());
                    Integer duration = getDurationNoZero(meetingTimeDto.getTotalDuration());
                    joinMeetingRespDto.setMemberDuration(duration);
                    String percent = getCompletePercent(duration, meetingLength);
                    joinMeetingRespDto.setCompletePercent(percent);
                } else {
                    joinMeetingRespDto.setMemberJoinTime(meetingJoinQuitLog.getJoinTime());
                    joinMeetingRespDto.setMemberQuitTime(meetingJoinQuitLog.getQuitTime());
                    Integer duration = getDurationNoZero(meetingJoinQuitLog.getDuration());
                    joinMeetingRespDto.setMemberDuration(duration);
                    String percent = getCompletePercent(duration, meetingLength);
                    joinMeetingRespDto.setCompletePercent(percent);
                }
                joinMeetingRespDto.setCustomerBjyNumber(meetingJoinQuitLog.getBjyNumber());
                // A channel id found in channelMap below replaces these two values.
                joinMeetingRespDto.setCustomerSource(meetingJoinQuitLog.getSource());
                joinMeetingRespDto.setCustomerSourceDesc(MeetingSource.get(meetingJoinQuitLog.getSource()).getDesc());

                if (Objects.nonNull(meetingJoinQuitLogCountMap)) {
                    joinMeetingRespDto.setMemberCount(meetingJoinQuitLogCountMap.get(meetingJoinQuitLog.getBjyNumber()));
                }

                Long channelId = meetingJoinQuitLog.getChannelId();
                if (channelId != null && channelMap.containsKey(channelId)) {
                    String channelName = channelMap.get(channelId);
                    joinMeetingRespDto.setCustomerSource(channelId.intValue());
                    joinMeetingRespDto.setCustomerSourceDesc(channelName);
                }
                if(Objects.nonNull(forwardCountMap)) {
                    // The key comes from the log's own member number and contact id, not from the
                    // weworkUserNum argument.
                    joinMeetingRespDto.setForwardCount(forwardCountMap.get(buildKey(meetingJoinQuitLog.getWeworkUserNum(), meetingJoinQuitLog.getContactId())));
                }
            }
        }

        return joinMeetingRespDto;
    }

    /**
     * Java string concatenation turns a null part into "null". For example, (null, "c9") gives
     * "null_c9", which matches only a key built the same way.
     */
    private static String buildKey(String num1, String num2) {
        return num1 + "_" + num2;
    }

    /**
     * Maps 0 to null and leaves null and every other value unchanged, so a row shows no duration
     * rather than zero. The null check comes first because comparing the Integer with 0 unboxes
     * it.
     */
    private static Integer getDurationNoZero(Integer duration) {
        return duration != null && duration == 0 ? null : duration;
    }

    /**
     * Divides in double and formats with pattern "0.0000", e.g. duration 1800 and meetingLength
     * 3600 give 0.5, formatted as "0.5000". The result is not capped, so 5400 over 3600 gives
     * "1.5000". A meetingLength of 0 gives a double infinity rather than an exception. A null
     * argument returns the pattern string itself, "0.0000".
     */
    private static String getCompletePercent(Integer duration, Long meetingLength) {
        String format = "0.0000";
        if(!Objects.isNull(duration) && !Objects.isNull(meetingLength)) {
            Double percent = duration * (1d) / meetingLength;
            DecimalFormat df = new DecimalFormat(format);
            return df.format(percent);
        }
        return format;
    }
}
