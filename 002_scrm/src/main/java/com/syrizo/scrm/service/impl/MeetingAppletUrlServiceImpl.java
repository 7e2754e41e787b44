/*
 * Spring service implementing the empty applet URL contract, holding a logger and an injected
 * applet info mapper, with no methods defined.
 */
package com.syrizo.scrm.service.impl;

import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.service.MeetingAppletUrlService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MeetingAppletUrlServiceImpl implements MeetingAppletUrlService {
    private final static Logger log = LoggerFactory.getLogger(MeetingAppletUrlServiceImpl.class);

    @Resource
    private AppletInfoMapper appletInfoMapper;
}
