/*
 * Answers, with existence queries on bdm_enterprise_baseinfo, whether the enterprise whose number
 * equals a tax number uses a given issue channel.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 企业信息（bdm_enterprise_baseinfo）的开票通道
 */
public class EnterpriseHelper {

    /**
     * 开票通道：乐企自用
     */
    private static final String ISSUE_CHANNEL_LEQI_SELF = "2";

    /**
     * 企业是否走乐企自用通道
     */
    public static boolean isLeQiSelfUseVehicle(String taxNo) {
        // Matches only the single value in ISSUE_CHANNEL_LEQI_SELF.
        return QueryServiceHelper.exists("bdm_enterprise_baseinfo",
                new QFilter("number", "=", taxNo).and("issuechannel", "=", ISSUE_CHANNEL_LEQI_SELF).toArray());
    }

    /**
     * 企业的开票通道是否为乐企直连（自用）
     */
    public static boolean isLqptSelfUseChannel(String taxNo) {
        // Accepts any channel listed in EnterPriseBaseInfoConstant.LQPT_CHANNEL_DIRECT, so its
        // answer can differ from isLeQiSelfUseVehicle.
        return QueryServiceHelper.exists("bdm_enterprise_baseinfo",
                new QFilter("number", "=", taxNo).and("issuechannel", "in", EnterPriseBaseInfoConstant.LQPT_CHANNEL_DIRECT).toArray());
    }
}
