package com.syrizo.scrm.app.center.service;

import com.syrizo.scrm.app.center.dto.req.AppAddReqDto;
import com.syrizo.scrm.app.center.dto.req.AppAddReviewReqDto;
import com.syrizo.scrm.app.center.dto.req.AppBindBaseDto;
import com.syrizo.scrm.app.center.dto.req.AppBindListReqDto;
import com.syrizo.scrm.app.center.dto.req.AppBindReqDto;
import com.syrizo.scrm.app.center.dto.req.AppCenterReqDto;
import com.syrizo.scrm.app.center.dto.req.AppListReqDto;
import com.syrizo.scrm.app.center.dto.req.AppReleaseReqDto;
import com.syrizo.scrm.app.center.dto.req.AppReviewBaseDto;
import com.syrizo.scrm.app.center.dto.req.AppReviewListReqDto;
import com.syrizo.scrm.app.center.dto.req.AppReviewReqDto;
import com.syrizo.scrm.app.center.dto.req.AppTypeBaseDto;
import com.syrizo.scrm.app.center.dto.resp.AppBindRespDto;
import com.syrizo.scrm.app.center.dto.resp.AppInfoRespDto;
import com.syrizo.scrm.app.center.dto.resp.AppListRespDto;
import com.syrizo.scrm.app.center.dto.resp.AppPkgRespDto;
import com.syrizo.scrm.app.center.dto.resp.AppReviewInfoRespDto;
import com.syrizo.scrm.app.center.dto.resp.AppReviewRespDto;
import com.syrizo.scrm.common.dto.AppOpenBaseReqDto;
import com.syrizo.scrm.dal.app.entity.App;

import java.util.List;

/**
 * Service contract for the app center: app categories, app create/edit/release, binding of apps to
 * an enterprise, review of apps, and opening of the bjy meeting and net school apps.
 */
public interface AppCenterService {
	/**
	 * Binds an app based on the given request; the request type differs from the one taken by
	 * appBinding and appBind.
	 */
	void bindApp(AppCenterReqDto reqDto);
	
	/**
	 * 新增应用分类
	 * @param reqDto
	 * @return
	 */
	String appTypeAdd(AppTypeBaseDto reqDto);
	
	/**
	 * 删除应用分类
	 * @param reqDto
	 */
	void appTypeDel(AppTypeBaseDto reqDto);
	
	/**
	 * 应用分类列表
	 * @return
	 */
	List<AppTypeBaseDto> appTypeList();
	
	/**
	 * 应用新增或编辑
	 * @param reqDto
	 */
	void appAddOrMod(AppAddReqDto reqDto);
	
	/**
	 * 应用发布
	 * @param reqDto
	 */
	void appRelease(AppReleaseReqDto reqDto);
	
	/**
	 * 应用列表
	 * @param reqDto
	 * @return
	 */
	List<AppInfoRespDto> appList(AppListReqDto reqDto);
	
	/**
	 * 可关联的套餐应用列表
	 * @return
	 */
	List<AppPkgRespDto> associatePkgList();
	
	/**
	 * 应用绑定
	 * @param reqDto
	 * @param corpId
	 */
	void appBinding(AppBindReqDto reqDto, String corpId);
	
	/**
	 * 应用可绑定列表
	 * @param reqDto 
	 */
	List<AppBindRespDto> appBindingList(AppBindListReqDto reqDto);
	
	/**
	 * 应用审核列表
	 * @param reqDto
	 * @return
	 */
	List<AppReviewRespDto> appReviewList(AppReviewListReqDto reqDto);
	
	/**
	 * 应用审核详情
	 * @param reqDto
	 * @return
	 */
	AppReviewInfoRespDto appReviewInfo(AppReviewBaseDto reqDto);
	
	/**
	 * 应用审核
	 * @param reqDto
	 * @param corpId
	 */
	void appReview(AppReviewReqDto reqDto, String corpId);
	
	/**
	 * 已启用应用列表
	 * @return
	 */
	List<AppListRespDto> appUseList();
	
	/**
	 * 应用绑定
	 * @param reqDto
	 */
	void appBind(AppBindBaseDto reqDto);
	
	
	
	
	/**
	 * Submits an app for review using the given request.
	 */
	void addReview(AppAddReviewReqDto reqDto);

    /**
     * Opens the bjy meeting app from the supplied open parameters.
     */
    void openBjyMeeting(AppOpenBaseReqDto reqDto);

    /**
     * Opens the bjy net school app from the supplied open parameters.
     */
    void openBjyNetSchool(AppOpenBaseReqDto reqDto);
    
    
    /**
     * 更新绑定实体
     *
     * @param app
     * @param bizId
     * @param enterpriseId
     * @param notExpiredActive
     * @param qixinCode
     * @param appId
     */
    void updateBinding(App app, Long bizId, String enterpriseId, Integer notExpiredActive,
                              String qixinCode, String appId);
    
}
