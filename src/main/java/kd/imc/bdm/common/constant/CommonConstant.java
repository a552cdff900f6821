package kd.imc.bdm.common.constant;

/**
 * 公共常量
 */
public class CommonConstant {

    /**
     * 提示信息显示时长（毫秒）
     */
    public static final int SHOW_TIPNOTIFICATION_TIME = 3000;
}
