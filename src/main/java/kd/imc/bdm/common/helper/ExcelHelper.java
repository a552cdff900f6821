package kd.imc.bdm.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.model.FileField;

/**
 * Excel 模板
 */
public class ExcelHelper {

    /**
     * 读取模板列定义（类路径 dir/json 下的 JSON 数组）
     */
    public static List<FileField> readTemplate(String dir, String json) {
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(dir + "/" + json)) {
            if (in == null) {
                throw new KDBizException(ResManager.loadKDString("模板定义不存在：", "ExcelHelper_0", "imc-bdm-common") + json);
            }
            return JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8), FileField.class);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 定制模板（类路径 dir/custom/file）的路径，没有定制时为空
     */
    public static String getCustomTemplate(String dir, String file) {
        String path = dir + "/custom/" + file;
        return ExcelHelper.class.getClassLoader().getResource(path) == null ? "" : path;
    }
}
