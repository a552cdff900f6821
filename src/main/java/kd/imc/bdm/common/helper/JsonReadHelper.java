/*
 * Reads a classpath resource as UTF-8 text.
 */
package kd.imc.bdm.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 读取随包发布的 JSON 文件
 */
public class JsonReadHelper {

    /**
     * 读取类路径下 dir/fileName 的内容，文件不存在时抛出 IOException
     */
    public static String readJsonFile(String dir, String fileName) throws IOException {
        try (InputStream in = JsonReadHelper.class.getClassLoader().getResourceAsStream(dir + "/" + fileName)) {
            // A missing resource becomes an IOException naming dir/fileName instead of a null
            // return, and try-with-resources closes the stream.
            if (in == null) {
                throw new IOException(dir + "/" + fileName + " not found");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
