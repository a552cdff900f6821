package kd.imc.bdm.common.helper;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 线程池
 */
public class ThreadPoolsHelper {

    /**
     * 税局登录、扫脸认证
     */
    public static final ThreadPool taxPlatformLoginCaThreadPool = ThreadPools.newFixedThreadPool("imc-bdm-taxPlatformLoginCa", 4);

    /**
     * 批量申请 CA 证书
     */
    public static final ThreadPool batchApplyCaThreadPool = ThreadPools.newFixedThreadPool("imc-bdm-batchApplyCa", 2);
}
