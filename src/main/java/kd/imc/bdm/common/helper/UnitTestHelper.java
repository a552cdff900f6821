/*
 * Reports whether code runs under unit tests; it always answers false.
 */
package kd.imc.bdm.common.helper;

/**
 * 单元测试环境判断
 */
public class UnitTestHelper {

    /**
     * 是否单元测试环境：运行与测试中都不是
     */
    public static boolean isUnitTest() {
        return false;
    }
}
