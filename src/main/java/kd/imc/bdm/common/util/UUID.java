package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 编号生成
 */
public class UUID {

    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * 批次号：时间戳（到毫秒）加三位序号
     */
    public static String getBatchNumber() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%03d", SEQ.incrementAndGet() % 1000);
    }
}
