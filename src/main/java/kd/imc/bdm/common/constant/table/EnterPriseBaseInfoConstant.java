package kd.imc.bdm.common.constant.table;

import java.util.Arrays;
import java.util.List;

/**
 * 企业基础信息（bdm_enterprise_baseinfo）常量
 */
public class EnterPriseBaseInfoConstant {

    /**
     * 乐企开票通道：2 乐企直连，3 乐企联用
     */
    public static final List<String> LQPT_CHANNEL = Arrays.asList("2", "3");

    /**
     * 乐企直连开票通道
     */
    public static final List<String> LQPT_CHANNEL_DIRECT = Arrays.asList("2");
}
