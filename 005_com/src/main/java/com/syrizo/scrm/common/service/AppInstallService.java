package com.syrizo.scrm.common.service;

import com.syrizo.scrm.dal.app.entity.AppBindings;

/**
 * @desc: 应用安装触发Service。应用须根据bind再去处理和该应用相关的事项
 **/

public interface AppInstallService {
    /**
     * 应用编码，即每个 {@link AppInstallService} 的实现类各自代表了一个应用，
     * 而该 {@link #getAppCode()} 方法返回代表应用的code
     *
     * @return 应用编码
     */
    String getAppCode();

    /**
     * 应用安装触发此方法
     *
     * @param binding 绑单对象
     */
    default void install(AppBindings binding) {
    }

    /**
     * 应用升级触发此方法
     *
     * @param binding 绑单对象
     */
    default void update(AppBindings binding) {
    }

    /**
     * 应用卸载触发此方法
     *
     * @param binding 绑单对象
     */
    default void uninstall(AppBindings binding) {
    }
}
