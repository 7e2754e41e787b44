package com.syrizo.scrm.sop.service.impl;

import com.syrizo.scrm.dal.marketing.entity.Sop;
import com.syrizo.scrm.dal.marketing.entity.SopContent;
import com.syrizo.scrm.dal.marketing.mapper.SopContentMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopMapper;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import org.springframework.beans.factory.annotation.Autowired;

/** A business's enabled SOP with one stage, "welcome", whose touches the SOP tests read. */
abstract class SopStageTestSupport extends ContactTestSupport {
    @Autowired SopMapper sopMapper;
    @Autowired SopContentMapper contentMapper;

    Sop sop;
    SopContent stage;

    /** Stores the SOP under this name and its stage, which uses the template of this id (or none). */
    void sopWithStage(String sopName, Long templateId) {
        sop = new Sop();
        // The SOP tests compare the listed SOP id with this number, not with the row id.
        sop.setNum("sp" + uid());
        sop.setBizId(biz.getId());
        sop.setSopName(sopName);
        sop.setSopType(0);
        sop.setIsEnable(1);
        sopMapper.insertSelective(sop);
        stage = new SopContent();
        stage.setBizId(biz.getId());
        stage.setSopId(sop.getId());
        stage.setStageName("welcome");
        stage.setStageSeq(0L);
        // May be null, which leaves the stage without a template.
        stage.setSopTmpId(templateId);
        stage.setIsDeleted(0);
        contentMapper.insertSelective(stage);
    }
}
