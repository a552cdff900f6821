package kd.imc.bdm.common.constant.allele;

/**
 * 电子税局登录类型
 */
public class AllEleLonType {

    /**
     * APP 自动登录
     */
    public static final String AUTO_LOGIN = "2";
}
