/*
 * Generates identifiers: 32-character random hex strings from java.util.UUID for page ids and
 * request serials, and batch numbers made of the current millisecond followed by a three-digit
 * counter shared by every thread in the JVM.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 编号生成
 */
public class UUID {

    /**
     * The counter is shared process-wide; atomic increments give concurrent callers distinct
     * counts.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * 32 位不带横线的随机串，用作页面标识
     */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 批次号：时间戳（到毫秒）加三位序号
     */
    public static String getBatchNumber() {
        // A new formatter is made for each call because SimpleDateFormat is not thread-safe. The
        // counter keeps its last three digits, so the 1001st call gives "001".
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%03d", SEQ.incrementAndGet() % 1000);
    }

    /**
     * 请求流水号：32 位不带横线的随机串
     */
    public static String next() {
        return randomUUID();
    }
}
