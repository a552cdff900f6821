/*
 * Reads an invsm application parameter for an organization through the platform's cached parameter
 * lookup.
 */
package kd.imc.bdm.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数
 */
public class SystemParameterHelper {

    /**
     * 发票服务云（invsm）应用在组织下的参数值，未设置时为 null
     */
    public static Object getInvsmParameterValue(long orgId, String key) {
        return SystemParamServiceHelper.loadAppParameterFromCache("invsm", orgId, key);
    }
}
