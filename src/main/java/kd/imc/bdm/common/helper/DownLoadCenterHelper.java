/*
 * Builds a download file name from the name, an underscore, the current local time to the second
 * (yyyyMMddHHmmss) and the suffix, which must include its own dot.
 */
package kd.imc.bdm.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下载文件
 */
public class DownLoadCenterHelper {

    /**
     * 文件名：名称_时间戳.后缀
     */
    public static String generateFileName(String name, String suffix) {
        return name + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + suffix;
    }
}
