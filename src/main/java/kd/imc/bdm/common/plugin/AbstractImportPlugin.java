/*
 * Base form plugin for Excel imports. It registers itself on the upload button and a click
 * listener on the download button. On upload it caches the file URL, shows the file panel, opens
 * the workbook with POI and passes it to the subclass. Subclasses implement uploadFile and
 * downloadTemplate; resetFile undoes an upload, and checkNull is a shared required-field check
 * that writes errors through ExcelHelper.
 */
package kd.imc.bdm.common.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;

/**
 * Excel 引入表单插件基类：上传文件后打开工作簿交给 uploadFile 处理，下载模板按钮交给 downloadTemplate
 */
public abstract class AbstractImportPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log LOGGER = LogFactory.getLog(AbstractImportPlugin.class);

    /**
     * 上传按钮
     */
    private static final String BTN_UPLOAD = "btnupload";

    /**
     * 下载模板按钮
     */
    private static final String BTN_DOWNLOAD = "btn_download";

    /**
     * 已上传文件的面板
     */
    private static final String FILE_PANEL = "filepanel";

    /**
     * 页面缓存：已上传文件的路径
     */
    private static final String CACHE_FILE_URL = "import_file_url";

    /**
     * This registration must happen for uploads and download clicks to be routed to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button upload = this.getControl(BTN_UPLOAD);
        upload.addUploadListener(this);
        this.addClickListeners(BTN_DOWNLOAD);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_DOWNLOAD.equals(((Control) evt.getSource()).getKey())) {
            downloadTemplate();
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first uploaded URL is handled.
        String url = (String) evt.getUrls()[0];
        // Caching the URL lets resetFile delete the file on a later request.
        this.getPageCache().put(CACHE_FILE_URL, url);
        this.getView().setVisible(Boolean.TRUE, FILE_PANEL);
        // Both resources close when the block ends, workbook first and then stream, so uploadFile
        // must finish its reading inside the call.
        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             Workbook workbook = openWorkbook(inputStream, url)) {
            // A null workbook means openWorkbook has already shown an error; a null resource is
            // skipped on close.
            if (workbook != null) {
                uploadFile(url, inputStream, workbook);
            }
        } catch (IOException e) {
            LOGGER.error("Excel 文件关闭失败：" + url, e);
        }
    }

    /**
     * 打开工作簿，不是 Excel 文件时提示并返回 null
     */
    private Workbook openWorkbook(InputStream inputStream, String url) {
        try {
            // WorkbookFactory detects the format, so both .xls and .xlsx files are accepted.
            return WorkbookFactory.create(inputStream);
        } catch (Exception e) {
            LOGGER.error("Excel 文件打开失败：" + url, e);
            this.getView().showErrorNotification(ResManager.loadKDString("无法读取该文件，请上传 Excel 模板文件。", "AbstractImportPlugin_0", "imc-bdm-common"));
            return null;
        }
    }

    /**
     * 处理上传的 Excel
     *
     * @param filepath    文件路径
     * @param inputStream 文件流（已读入工作簿）
     * @param workbook    工作簿
     */
    protected abstract void uploadFile(String filepath, InputStream inputStream, Workbook workbook);

    /**
     * 下载引入模板
     */
    protected abstract void downloadTemplate();

    /**
     * 清除已上传的文件
     */
    public void resetFile() {
        String url = this.getPageCache().get(CACHE_FILE_URL);
        // With no cached URL nothing is deleted, but the panel is still hidden.
        if (StringUtils.isNotBlank(url)) {
            FileServiceFactory.getAttachmentFileService().delete(url);
            this.getPageCache().remove(CACHE_FILE_URL);
        }
        this.getView().setVisible(Boolean.FALSE, FILE_PANEL);
    }

    /**
     * 必填校验：字段在表中且该行为空时，批注“不能为空”并记入 errMap
     */
    public void checkNull(Map<String, String> errMap, Map<String, Object> rowData, FileField field) {
        // rowData must hold the POI Row under "row". A null field means the column is absent from
        // the template, so it is not checked.
        if (field != null && StringUtils.isBlank(rowData.get(field.getFieldCode()))) {
            ExcelHelper.setErrorMessage((Row) rowData.get("row"), field, String.format(
                    ResManager.loadKDString("“%s”不能为空。", "AbstractImportPlugin_1", "imc-bdm-common"), field.getFieldName()), errMap);
        }
    }
}
