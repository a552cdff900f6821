/*
 * Imports an Excel sheet of organisation and enterprise data and writes it onto organisations that
 * already exist in bdm_org. It can also produce a prefilled template for organisations with no
 * enterprise bound. On upload, uploadFile takes a lock on the file name, checks the row count and
 * parses the rows. fillInData turns display names into stored codes, and checkOriginalBill checks
 * each row and, when a row passes, saves it through updateOrg, updateTitle and a permission save.
 * Distributed locks on the file name and on each tax number keep two imports from working on the
 * same data at once.
 */
package kd.imc.bdm.formplugin.org;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ConfirmationEnum;
import kd.imc.bdm.common.constant.EnterpriseConstant;
import kd.imc.bdm.common.constant.EnterpriseQualificationEnum;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.plugin.AbstractImportPlugin;
import kd.imc.bdm.common.service.CAService;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InputPermissionUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 描述: 组织管理-数据导入
 *
 */
public class OrgUpdateImportPlugin extends AbstractImportPlugin {

    /**
     * Logger used by the smart template download; the import path logs through LOGGER instead.
     */
    private static final Log log = LogFactory.getLog(OrgUpdateImportPlugin.class);
    /**
     * 模板目录名
     */
    private static final String TEMPLATE_DIR = "templates";
    /**
     * 模板文件元数据描述文件名
     */
    private static final String TEMPLATE_JSON_NAME = "orgImport.json";

    /**
     * Excel模板文件名
     */
    public static final String TEMPLATE_NAME = "企业信息导入模板.xlsx";

    /**
     * Tip shown when the sheet has no data rows, either by row count or after parsing.
     */
    public static final String getNullDataTip() {
        return ResManager.loadKDString("请填充数据再引入。", "OrgUpdateImportPlugin_0", "imc-bdm-formplugin");
    }

    private final static Log LOGGER = LogFactory.getLog(OrgUpdateImportPlugin.class);

    /**
     * Checked with Pattern.matches, so the whole value must match one branch: exactly 15, 17, 18
     * or 20 word characters. An 18-character value passes and a 16-character one fails.
     */
    public static final String REGEX = "\\w{15}$|\\w{17}$|\\w{18}$|\\w{20}$";

    /**
     * Lock key prefix; the uploaded file's name is appended, so two uploads of a file with the
     * same name cannot run at once.
     */
    public static final String CACHE_KEY_FILE = "bdm.org.import.file.name.";
    /**
     * Lock key prefix; the tax number is appended directly, so rows that share a tax number are
     * handled one at a time, even across sessions.
     */
    public static final String CACHE_KEY_TAX_NO = "bdm.org.import.epinfo.taxno";

    /**
     * Key of the smart-template button, registered in registerListener and dispatched in click.
     */
    public static final String BTN_DOWN_SMART_TEMPLATE = "btn_down_smart_template";
    @Override
    public void registerListener(EventObject e) {
        // The parent registers its own listeners first, then the smart-template button is added so
        // click receives its events.
        super.registerListener(e);
        this.addClickListeners(BTN_DOWN_SMART_TEMPLATE);
    }

    @Override
    public void click(EventObject evt) {
        // The parent handles its own buttons; only the smart-template key is acted on here, and
        // any other key falls through.
        super.click(evt);
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case BTN_DOWN_SMART_TEMPLATE:
                downloadSmartTemplate(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the "filepanel" container when the form opens.
        this.getView().setVisible(Boolean.FALSE,new String[]{"filepanel"});
    }

    /**
     * Runs one whole import: lock, permission, count check, parse, convert, validate and save,
     * then either close or show an error workbook. The lock-failure return happens before the try,
     * so the finally block only ever unlocks a lock that is held. Any exception inside the try
     * becomes an error notification and is logged.
     */
    @Override
    protected void uploadFile(String filepath, InputStream inputStream, Workbook workbook) {
        File file = new File(filepath);
        String fileName = file.getName();
        // 防止重复提交
        DLock fileLock = checkDoing(CACHE_KEY_FILE + fileName);
        LOGGER.info("【企业批量导入】接收到文件【{}】的请求，开始处理", fileName);
        if (fileLock == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("相同名称的文件“%s”正在处理，请稍候再试。", "OrgUpdateImportPlugin_30", "imc-bdm-formplugin"), fileName), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }
        try {
            // Runs inside the try, so anything it throws reaches the catch below and the file lock
            // is still released.
            PermissionHelper.checkPermission("bdm", "bdm_org", ImcPermItemEnum.BDM_ORG_BATCH_IMPORT);
            // The suffix keeps the dot, for example ".xlsx". A path with no dot makes lastIndexOf
            // return -1, substring throws, and the catch shows that error.
            String suffix = filepath.substring(filepath.lastIndexOf('.'));
            String errFileName = ExcelHelper.getErrorExcelFileName(filepath, suffix);
            // A suffix that is not an Excel type ends the import with no message.
            if (!ExcelHelper.isExcelFile(suffix)) {
                return;
            }
            // 企信模板固定是第2行是解析行，第一行是说明行
            int startRow = 2;
            // getLastRowNum is zero-based. Index 0 holds the description, index 1 the header, and
            // data starts at index 2. If the last row index is 11, dataNum is 11 - 2 + 1 = 10.
            // Blank rows inside that range are counted too.
            int dataNum = workbook.getSheetAt(0).getLastRowNum() - startRow + 1;
            if (dataNum < 1) {
                this.getView().showTipNotification(getNullDataTip(), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }
            // The limit is checked before parsing, so an oversized file is refused without reading
            // any row.
            if (dataNum > 5000) {
                this.getView().showTipNotification(ResManager.loadKDString("一次最多引入5000个企业信息。", "OrgUpdateImportPlugin_16", "imc-bdm-formplugin"), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }
            // The header row (index startRow - 1 = 1) is matched against the field metadata in
            // templates/orgImport.json to find which column holds which field.
            List<FileField> fileFields = ExcelHelper.getFileFields(workbook.getSheetAt(0).getRow(startRow - 1), ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_JSON_NAME));
            // Keyed by field code so checks can find a field's column; if a code appears twice,
            // the first one is kept.
            Map<String, FileField> fieldMap = fileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1, v2) -> v1));
            // Holds error messages keyed by row; parsing and every later check add to it. The
            // initial capacity is half the row count, so 10 rows give 5.
            Map<String, String> errMap = new ConcurrentHashMap<>(dataNum >> 1);
            // Each parsed map carries its POI Row under the key "row", which the checks later use
            // to mark cells.
            List<Map<String, Object>> list = ExcelHelper.doParse(workbook, fileFields, startRow, true, errMap);
            if (CollectionUtils.isEmpty(list)) {
                // 模板文件需要是带数据行的
                this.getView().showTipNotification(getNullDataTip(), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }
            // Runs before validation, so every check below sees codes, not display names. An
            // unknown equipment type throws here and ends the whole import through the catch.
            fillInData(list);
            Map<String, Object> returnMap = checkOriginalBill(list, fieldMap, errMap);
            // 成功的个数
            int successSize = Integer.parseInt(returnMap.get("successSize").toString());
            // The dialog closes only when every parsed row was saved and no message was recorded
            // anywhere, parsing included. It then asks the parent to refresh.
            if (successSize == list.size() && kd.bos.orm.util.CollectionUtils.isEmpty(errMap)) {
                super.resetFile();
                this.getView().returnDataToParent("refresh");
                this.getView().close();
                return;
            }
            // Otherwise the counts and messages are handed to ExcelHelper to build the error
            // workbook named errFileName.
            ExcelHelper.showErrorResult(workbook, list.size(), successSize, errMap,
                    errFileName, this, "sim_original_bill_import", "sim_inv_import_result");
        } catch (Exception e) {
            this.getView().showErrorNotification(StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage());
            LOGGER.error("【企业批量导入】组织导入出错", e);
        } finally {
            LOGGER.info("【企业批量导入】文件【{}】处理结束", fileName);
            fileLock.unlock();
        }
    }

    /**
     * Waits up to 1000 ms for the lock and returns null if it cannot get it. The caller owns any
     * lock returned and must unlock it.
     */
    private DLock checkDoing(String key) {
        DLock lock = DLock.create(key);
        if (!lock.tryLock(1000L)) {
            lock = null;
            LOGGER.info("【企业批量导入】数据【{}】正在处理，请稍候再试", key);
        }
        return lock;
    }

    /**
     * 校验并导入企业信息
     *
     * @param list     解析出的组织数据
     * @param fieldMap 字段编码与excel字段的映射
     * @param errMap   错误结果记录
     * @return 校验结果
     */
    private Map<String, Object> checkOriginalBill(List<Map<String, Object>> list, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        // Groups rows by organisation number in order of first appearance; a null number becomes
        // the key "". Rows numbered A, B, A give the groups A:[row 1, row 3] and B:[row 2]. Each
        // row is checked in turn, and only rows with no message are saved.
        Map<String, List<Map<String, Object>>> orgListMap = list.stream().collect(Collectors.groupingBy(map -> Objects.toString(map.get("number"), ""), LinkedHashMap::new, Collectors.toList()));
        // Existing organisations are loaded once for the whole file, not once per row.
        Map<String, DynamicObject> orgMap = loadOrg(list);
        Set<Map.Entry<String, List<Map<String, Object>>>> entries = orgListMap.entrySet();
        AtomicLong successSize = new AtomicLong(0);
        // 数据从Excel第三行开始
        int rowIndex = 3;
        // execIndex counts groups, not rows, for the progress logs.
        int execIndex = 1;
        int totalNum = entries.size();
        for (Map.Entry<String, List<Map<String, Object>>> entry : entries) {
            // Created once per group, so a message recorded for one row stays in the map for the
            // group's later rows. Those rows then fail the emptiness check further down, and the
            // earlier entries are copied into errMap again.
            Map<String, String> orgMapTemp = Maps.newHashMap();
            // 同一税号同一组织，解析出来的税号
            String taxNo = (String) entry.getValue().get(0).get("epinfo.number");
            // taxNo is the first row's tax number; every later row in the group is compared with
            // it below.
            LOGGER.info("【企业批量导入】处理进度: 总数{},当前处理第{}条，税号{}", totalNum, execIndex, taxNo);
            for (Map<String, Object> rowData : entry.getValue()) {
                boolean checkFlag = true;
                // 不能为空的
                checkNull(orgMapTemp, rowData, fieldMap.get("name"));
                checkNull(orgMapTemp, rowData, fieldMap.get("number"));
                checkNull(orgMapTemp, rowData, fieldMap.get("epinfo.name"));
                checkNull(orgMapTemp, rowData, fieldMap.get("epinfo.number"));
                checkNull(orgMapTemp, rowData, fieldMap.get("epinfo.addr"));
                checkNull(orgMapTemp, rowData, fieldMap.get("epinfo.openuserbank"));

                // 当前的
                String currTaxNo = (String) rowData.get("epinfo.number");

                // 按税号加锁，防止并发处理同一企业
                DLock dataLock = checkDoing(CACHE_KEY_TAX_NO + taxNo);
                // The lock is taken per row on the group's tax number. A failed lock only marks
                // the row; the other checks still run so all problems are reported together.
                try {
                    if (dataLock == null) {
                        checkFlag = false;
                        String errorMsg = ResManager.loadKDString("当前数据正在处理，请稍候再试。", "OrgUpdateImportPlugin_1", "imc-bdm-formplugin");
                        ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("epinfo.number"), errorMsg, orgMapTemp);
                    }
                    String number = (String) rowData.get("number");
                    if (StringUtils.isBlank(number)) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("number"), ResManager.loadKDString("“组织编码”不能为空。", "OrgUpdateImportPlugin_18", "imc-bdm-formplugin"), orgMapTemp);
                    }

                    // 当前组织
                    DynamicObject currOrg = orgMap.get(number);
                    // A tax number failing the pattern fails the row with a message on its cell.
                    if (taxNo != null && !Pattern.matches(REGEX, taxNo)) {
                        // A null taxNo skips this check.
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("epinfo.number"), String.format(ResManager.loadKDString("纳税人识别号“%s”应为15、17、18或20位字母或数字。", "OrgUpdateImportPlugin_46", "imc-bdm-formplugin"), taxNo), orgMapTemp);
                    }

                    // A row whose tax number differs from the first row of its group fails here.
                    // Null on both sides counts as equal.
                    if (!Objects.equals(taxNo, currTaxNo)) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("epinfo.number"), ResManager.loadKDString("相同组织编号，税号必须相同", "OrgUpdateImportPlugin_19", "imc-bdm-formplugin"), orgMapTemp);
                    }

                    // A blank number has already failed above, so only a number that is filled in
                    // but not loaded from bdm_org is reported here.
                    if (null == currOrg && StringUtils.isNotBlank(number)) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("number"), String.format(ResManager.loadKDString("组织编号“%s”未引入到发票云企业信息表中，请先前往“发票云>基础资料>企业管理”引入组织。", "OrgUpdateImportPlugin_20", "imc-bdm-formplugin"), (rowData.get("number"))), orgMapTemp);
                    }

                    String name = (String) rowData.get("name");
                    if (currOrg != null) {
                        String currOrgName = currOrg.getString("name");
                        // Exact, case-sensitive comparison with the stored organisation name; a
                        // missing name in the row skips it.
                        if (name != null && !name.equals(currOrgName)) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("name"), String.format(ResManager.loadKDString("该组织名称“%s”与系统的不一致，请修改后再重新上传。", "OrgUpdateImportPlugin_32", "imc-bdm-formplugin"), rowData.get("name")), orgMapTemp);
                        }
                    }


                    // The duplicate check queries the database, so it only runs for rows that have
                    // passed everything so far. checkRepeat returns true on a conflict, hence the
                    // negation.
                    if (currOrg != null && checkFlag && orgMapTemp.isEmpty()) {
                        checkFlag = !checkRepeat(currOrg, rowData, fieldMap, orgMapTemp);
                    }
                    // 法人名称不能超16个字符
                    String publicPerson = (String) rowData.get("publicperson");
                    // Length is measured with GBKUtils.getGBKLength, not String.length.
                    if (GBKUtils.getGBKLength(publicPerson) > 16) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("publicperson"), String.format(ResManager.loadKDString("法人名称“%s”长度不能超过16个字符。", "OrgUpdateImportPlugin_33", "imc-bdm-formplugin"), rowData.get("publicperson")), orgMapTemp);
                    }

                    // 烟草类型 开始结束时间校验
                    String specifications = (String) rowData.get("specifications");
                    // specifications already holds the code set by fillInData, so it is compared
                    // with enum codes. Either tobacco qualification requires both the start and
                    // the end time.
                    if (EnterpriseQualificationEnum.TOBACCO_PRODUCE.getCode().equals(specifications)
                            || EnterpriseQualificationEnum.TOBACCO_WHOLESALE.getCode().equals(specifications)) {
                        Object startTime = rowData.get("tobaccoexpirestarttime");
                        Object endTime = rowData.get("tobaccoexpireendtime");
                        if (StringUtils.isBlank(startTime)) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("tobaccoexpirestarttime"), ResManager.loadKDString("企业资质为卷烟企业时，企业开始时间必填。", "OrgUpdateImportPlugin_35", "imc-bdm-formplugin"), orgMapTemp);
                        }
                        if (StringUtils.isBlank(endTime)) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("tobaccoexpireendtime"), ResManager.loadKDString("企业资质为卷烟企业时，企业结束时间必填。", "OrgUpdateImportPlugin_36", "imc-bdm-formplugin"), orgMapTemp);
                        }
                    }
                    // 存在乐企参数处理
                    String issueChannel = (String) rowData.get("issuechannel");
                    // The leqi checks below apply when the issue channel has the
                    // NATURAL_SYSTEM_AUTH code, or when any of the three receiving channels does.
                    boolean isLqChannel = checkLqChannel(rowData);
                    if (EnterpriseConstant.IssueChannelEnum.NATURAL_SYSTEM_AUTH.getCode().equals(issueChannel) || isLqChannel) {
                        String leqiId = (String) rowData.get("leqiid");
                        String enterpriseRole = (String) rowData.get("enterpriserole");
                        if (StringUtils.isEmpty(enterpriseRole)) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("enterpriserole"), ResManager.loadKDString("数电开票渠道或者收票通道为乐企平台时，“企业角色”必填。", "OrgUpdateImportPlugin_37", "imc-bdm-formplugin"), orgMapTemp);
                        }
                        if (StringUtils.isEmpty(leqiId)) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("leqiid"), ResManager.loadKDString("数电开票渠道或者收票通道为乐企平台时，“乐企ID”必填。", "OrgUpdateImportPlugin_38", "imc-bdm-formplugin"), orgMapTemp);
                        }
                        // A USER_UNIT row needs an access tax number that matches an existing base
                        // info whose enterpriserole is "1". On a match, its primary key is stored
                        // in the row under accessepinfo for updateOrg, and the row's leqi secret
                        // is cleared.
                        if (EnterpriseConstant.EnterpriseRoleEnum.USER_UNIT.getCode().equals(enterpriseRole)) {
                            String accessTaxNo = (String) rowData.get("accesstaxno");
                            if (StringUtils.isEmpty(accessTaxNo)) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("accesstaxno"), ResManager.loadKDString("企业角色为“使用单位”时，“接入单位税号”必填。", "OrgUpdateImportPlugin_39", "imc-bdm-formplugin"), orgMapTemp);
                            } else {
                                // 校验接入单位
                                QFilter qFilter = new QFilter("number", QCP.equals, accessTaxNo).and("enterpriserole", QCP.equals, "1");
                                // loadSingle returns null when nothing matches, which fails the
                                // row.
                                DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number", qFilter.toArray());
                                if (epInfo == null) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("accesstaxno"), ResManager.loadKDString("该对应接入单位税号不存在，请重新输入", "OrgUpdateImportPlugin_40", "imc-bdm-formplugin"), orgMapTemp);
                                } else {
                                    rowData.put("accessepinfo", epInfo.getPkValue());
                                    // 清空乐企秘钥
                                    rowData.put("leqisecret", "");
                                }
                            }
                        } else if (EnterpriseConstant.EnterpriseRoleEnum.ACCESS_UNIT.getCode().equals(enterpriseRole)) {
                            // 校验乐企秘钥
                            String leqiSecret = (String) rowData.get("leqisecret");
                            if (StringUtils.isEmpty(leqiSecret)) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("leqisecret"), ResManager.loadKDString("企业角色为接入单位时，“乐企秘钥”必填。", "OrgUpdateImportPlugin_41", "imc-bdm-formplugin"), orgMapTemp);
                            } else {
                                // 校验乐企 ID
                                QFilter qFilter = new QFilter("leqiid", QCP.equals, leqiId).and("enterpriserole", QCP.equals, "1");
                                DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number", qFilter.toArray());
                                // 乐企 ID 校验
                                if (epInfo != null && !epInfo.getString("number").equals(taxNo)) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("leqiid"), ResManager.loadKDString("该乐企ID已存在对应接入企业，请重新输入。", "OrgUpdateImportPlugin_42", "imc-bdm-formplugin"), orgMapTemp);
                                } else {
                                    // 不关联接入企业
                                    rowData.put("accessepinfo", 0);
                                }
                            }
                        }
                    }

                    // Every message recorded for this row, or earlier in the group, is copied into
                    // the shared errMap, and the row is not saved.
                    if (!kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(orgMapTemp)) {
                        checkFlag = false;
                        errMap.putAll(orgMapTemp);
                    }
                    // checkFlag can only be true when currOrg is non-null: a blank number and an
                    // unloaded number both clear it. orgDB is the same object taken from orgMap.
                    if (checkFlag) {
                        try {
                            DynamicObject orgDB = orgMap.get(number);
                            updateOrg(currOrg, rowData);
                            // 生成发票抬头设置
                            updateTitle(rowData);
                            // A KDBizException from updateOrg, updateTitle or this call is
                            // recorded against the row; steps already finished are not undone
                            // here. Other exception types leave the loop and reach uploadFile's
                            // catch.
                            InputPermissionUtils.savePermission(orgDB.getLong("id"));
                            successSize.getAndAdd(1);
                        } catch (KDBizException e) {
                            // getRowNum is zero-based, so POI row 4 is reported as "第5行".
                            errMap.put(String.format(ResManager.loadKDString("第%s行", "OrgUpdateImportPlugin_28", "imc-bdm-formplugin"),
                                    ((Row) rowData.get("row")).getRowNum() + 1), e.getMessage());
                        }
                    }
                    LOGGER.info("【企业批量导入】处理进度: 总数{},第{}条，税号{}处理结束，准备处理下一条", totalNum, execIndex, taxNo);
                } finally {
                    // Unlocks only a lock that was actually acquired, even when a check above
                    // threw.
                    if (dataLock != null) {
                        dataLock.unlock();
                    }
                }
                rowIndex++;
            }
            execIndex++;
        }
        // Only the saved-row count is returned; messages go back to the caller through errMap.
        Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
        returnMap.put("successSize", successSize.intValue());
        return returnMap;
    }

    /**
     * Returns true when the collect, select (authtype) or recorded channel equals the
     * NATURAL_SYSTEM_AUTH code of AuthTypeEnum. A null map gives false, and null channel values
     * simply do not match.
     */
    private boolean checkLqChannel(Map<String, Object> org) {
        if (org == null) {
            return false;
        }
        String invoiceCollectChannel = (String) org.get("invoice_collect_channel");
        String invoiceSelectChannel = (String) org.get("authtype");
        String invoiceRecordedChannel = (String) org.get("invoice_recorded_channel");

        List<String> channelList = Arrays.asList(invoiceCollectChannel, invoiceSelectChannel,
                invoiceRecordedChannel);
        return channelList.contains(EnterpriseConstant.AuthTypeEnum.NATURAL_SYSTEM_AUTH.getCode());
    }

    /**
     * Looks for an invoice setting with this row's tax number, address and bank. It creates one
     * only when none exists, so importing the same data again adds no duplicate.
     */
    private void updateTitle(Map<String, Object> org) {
        Object taxNo = org.get("epinfo.number");
        Object addr = org.get("epinfo.addr");
        Object bank = org.get("epinfo.openuserbank");
        QFilter qFilter = new QFilter("taxno", QCP.equals, taxNo).and(new QFilter("invoiceaddr", QCP.equals, addr))
                .and(new QFilter("openuserbank", QCP.equals, bank));
        DynamicObject[] invoiceSettings = BusinessDataServiceHelper.load("sim_invoice_setting", "invoiceaddr,openuserbank", qFilter.toArray());
        if (null == invoiceSettings || invoiceSettings.length == 0) {
            // 生成发票设置的基础对象
            DynamicObject titleSetting = createTitleSetting(taxNo, addr, bank);
            ImcSaveServiceHelper.save(titleSetting);
        }
    }

    /**
     * 生成发票设置的基础对象
     *
     * @param taxNo       税号
     * @param addrtel     地址电话
     * @param bankaccount 银行账号
     */
    private DynamicObject createTitleSetting(Object taxNo, Object addrtel, Object bankaccount) {
        // The object is only built here; updateTitle saves it. ischeck starts as "0".
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("sim_invoice_setting");
        obj.set("invoiceaddr", addrtel);
        obj.set("openuserbank", bankaccount);
        obj.set("taxno", taxNo);
        obj.set("ischeck", "0");
        return obj;
    }

    /**
     * 更新组织下主体信息
     *
     * @param orgDB   组织对象
     * @param orgMap  组织Map
     */
    private void updateOrg(DynamicObject orgDB, Map<String, Object> orgMap) {
        // The base info reference is read from the organisation, and the enterprise info is found
        // through TaxUtils.getEpInfoByOrg. If there is no base info, one is created with a new
        // global id, bound to the organisation, and enterprisemainorg is set to "1". Otherwise it
        // is reloaded by id, so the saved object is a full record rather than the reference.
        DynamicObject epBaseInfo = (DynamicObject) orgDB.get("epinfo");
        DynamicObject epInfo = TaxUtils.getEpInfoByOrg(orgDB);
        if (Objects.isNull(epBaseInfo)) {
            epBaseInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
            long globalLongId = DBServiceHelper.genGlobalLongId();
            epBaseInfo.set("id", globalLongId);
            // 绑定企业
            orgDB.set("epinfo", epBaseInfo);
            orgDB.set("enterprisemainorg", "1");
        } else {
            epBaseInfo = BusinessDataServiceHelper.loadSingle(DynamicObjectUtil.getDynamicObjectLongValue(epBaseInfo), "bdm_enterprise_baseinfo");
        }
        if (Objects.isNull(epInfo)) {
            // A missing enterprise info gets a new global id and is linked to the base info chosen
            // above.
            long globalLongId = DBServiceHelper.genGlobalLongId();
            epInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
            epInfo.set("id", globalLongId);
            epInfo.set("epinfo", epBaseInfo);
        }
        // 授权状态下，税号名称不能变更
        if (!checkIsPermission(epBaseInfo)) {
            // Skipped when checkIsPermission finds an authorised permission, so the stored tax
            // number and name stay as they are.
            epBaseInfo.set("number", orgMap.get("epinfo.number"));
            epBaseInfo.set("name", orgMap.get("epinfo.name"));
        }
        // 纳税人资格
        epBaseInfo.set("isvoucher", orgMap.get("isvoucher"));
        // 校验方式
        epBaseInfo.set("check_type", orgMap.get("check_type"));
        // 收取渠道
        epBaseInfo.set("invoice_collect_channel", orgMap.get("invoice_collect_channel"));
        // 用票选择渠道
        epBaseInfo.set("authtype", orgMap.get("authtype"));
        // 记账渠道
        epBaseInfo.set("invoice_recorded_channel", orgMap.get("invoice_recorded_channel"));
        // 发票开具渠道
        epBaseInfo.set("issuechannel", orgMap.get("issuechannel"));
        // 企业角色
        epBaseInfo.set("enterpriserole", orgMap.get("enterpriserole"));
        // 乐企ID
        epBaseInfo.set("leqiid", orgMap.get("leqiid"));
        // 乐企秘钥
        epBaseInfo.set("leqisecret", orgMap.get("leqisecret"));
        // 法人名称
        epBaseInfo.set("publicperson", orgMap.get("publicperson"));
        // 接入企业
        epBaseInfo.set("accessepinfo", orgMap.get("accessepinfo"));
        // Country and tax city are looked up by display name; a name with no match leaves the
        // stored value unchanged.
        String countryArea = (String) orgMap.get("country_area");
        if (StringUtils.isNotBlank(countryArea)) {
            QFilter qFilter = new QFilter("name", "=", countryArea);
            DynamicObject countryAreaObject = BusinessDataServiceHelper.loadSingle("bd_country", qFilter.toArray());
            if (countryAreaObject != null) {
                epBaseInfo.set("country_area", countryAreaObject);
            }
        }
        String taxCity = (String) orgMap.get("tax_city");
        if (StringUtils.isNotBlank(taxCity)) {
            QFilter qFilter = new QFilter("name", "=", taxCity);
            DynamicObject taxCityObject = BusinessDataServiceHelper.loadSingle("bdm_tax_city_info", qFilter.toArray());
            if (taxCityObject != null) {
                epBaseInfo.set("tax_city", taxCityObject);
            }
        }
        String companyProperty = (String) orgMap.get("company_property");
        if (StringUtils.isNotBlank(companyProperty)) {
            // The display text is turned into an integer code by the CompanyProperty constant
            // helper.
            int propertyCode = EnterPriseBaseInfoConstant.CompanyProperty.getPropertyCodeMethod(companyProperty);
            epBaseInfo.set("company_property", propertyCode);
        }
        // 设置所属组织
        try {
            // Sets the owning organisation's key on the base info; an exception here is ignored
            // and the save goes on.
            epBaseInfo.set("org", orgDB.getPkValue());
        } catch (Exception e) {

        }

        // Both tobacco dates are parsed from the row's strings and are set on every row, tobacco
        // or not.
        epInfo.set("tobaccoexpirestarttime", DateUtils.stringToDate((String) orgMap.get("tobaccoexpirestarttime")));
        epInfo.set("tobaccoexpireendtime", DateUtils.stringToDate((String) orgMap.get("tobaccoexpireendtime")));
        // 默认设备
        String devNo = (String) orgMap.get("defaultdev");
        // A blank default device keeps the organisation's current value.
        if (StringUtils.isNotBlank(devNo)) {
            orgDB.set("defaultdev", devNo);
        }
        String specifications = (String) orgMap.get("specifications");
        epInfo.set("tobaccomark", specifications);
        boolean success = true;
        // The three saves share one transaction; a failure in any of them rolls back all three.
        // The exception is logged and the row fails; CA is requested only after a save that did
        // not fail.
        TXHandle tx = TX.required();
        // The save order is base info, then enterprise info, then organisation, so the records the
        // organisation refers to are saved first in the same transaction.
        try {
            ImcSaveServiceHelper.save(epBaseInfo);
            ImcSaveServiceHelper.save(epInfo);
            ImcSaveServiceHelper.save(orgDB);
        } catch (Exception e) {
            success = false;
            LOGGER.error("【企业批量导入】InvoiceIsmcSyncToImcServiceFail:" + e.getMessage(), e);
            tx.markRollback();
        } finally {
            tx.close();
        }
        // CA is requested only after the transaction has closed without a failure. On failure the
        // KDBizException is caught in checkOriginalBill and reported against the row.
        if (success) {
            // 申请 CA
            createCA(epBaseInfo);
        } else {
            throw new KDBizException(ResManager.loadKDString("保存失败", "OrgUpdateImportPlugin_47", "imc-bdm-formplugin"));
        }
    }

    /**
     * Requests a CA only when castatus is not "1" and a legal person name is present. Every
     * exception is logged and swallowed, so a CA problem never fails a row that has already been
     * saved.
     */
    private void createCA(DynamicObject epBaseInfo) {
        try {
            String caStatus = epBaseInfo.getString("castatus");
            String publicPerson = epBaseInfo.getString("publicperson");
            // CA 未申请成功并且法定代表人不为空的情况调用 ca 申请
            if (!"1".equals(caStatus) && StringUtils.isNotBlank(publicPerson)) {
                String taxNo = epBaseInfo.getString("number");
                String epName = epBaseInfo.getString("name");
                MsgResponse response = CAService.caApply(epName, taxNo, publicPerson);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("【企业批量导入】CA申请返回：" + JSONObject.toJSONString(response));
                }
            }
        } catch (Exception e) {
            LOGGER.error("【企业批量导入】申请CA出现异常", e);
        }
    }

    /**
     * 校验是否认证
     */
    private boolean checkIsPermission(DynamicObject baseEp) {
        // True only when a bdm_invoice_permission record for this base info exists and has
        // authstate "1"; a null argument gives false.
        if (baseEp == null) {
            return false;
        }
        QFilter qFilter = new QFilter("epinfo", "=", baseEp.getPkValue());
        DynamicObject permission = BusinessDataServiceHelper.loadSingle("bdm_invoice_permission",
                "authstate", qFilter.toArray());
        if (permission != null) {
            if ("1".equals(permission.getString("authstate"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验是否可修改
     */
    private boolean checkIsEdit(DynamicObject dynamicObject) {

        // 获取设备
        DynamicObject[] equipmentDynamicObjectList = EquipmentUtil.getEquipmentDynamicObjectsByOrg(dynamicObject);
        // Returns false as soon as any equipment of the organisation has authstatus "1"; no
        // equipment, or none authorised, gives true.
        if (equipmentDynamicObjectList != null && equipmentDynamicObjectList.length > 0) {
            for (DynamicObject equipment : equipmentDynamicObjectList) {
                String equipmentAuth = equipment.getString("authstatus");
                if ("1".equals(equipmentAuth)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验重复性
     *
     * @param currOrg    当前组织
     * @param rowData    组织数据Map
     * @param fieldMap   excel与字段映射
     * @param orgMapTemp 错误结果记录
     * @return 是否重复
     */
    private boolean checkRepeat(DynamicObject currOrg, Map<String, Object> rowData, Map<String, FileField> fieldMap, Map<String, String> orgMapTemp) {
        // Returns true and records a message when the row's enterprise conflicts with existing
        // data. baseInfoChange is true when both the name and the tax number equal the stored
        // ones; then the other-organisation check is skipped. For example, stored "A"/"T1" with
        // row "A"/"T2" gives false, so any other organisation bound to tax number T2 or name A is
        // looked for.
        String epName = (String) rowData.get("epinfo.name");
        String taxNo = (String) rowData.get("epinfo.number");

        String orgEpName = currOrg.getString("epinfo.name");
        String orgTaxNo = currOrg.getString("epinfo.number");
        String number = (String) rowData.get("number");

        // 绑定相同主体，返回不校验
        boolean baseInfoChange = epName.equals(orgEpName) && taxNo.equals(orgTaxNo);
        if (!baseInfoChange) {
            DynamicObject otherEp = checkBindOtherEp(number, taxNo, epName);
            // 校验是否绑定其他组织
            if (otherEp != null) {
                FileField epNameField = fieldMap.get("epinfo.name");
                FileField taxNoField = fieldMap.get("epinfo.number");
                // Marks both the name and the tax-number cells, with a key that joins the two
                // field orders with "|".
                ExcelHelper.setEpRepeatErrorMessage((Row) rowData.get("row"), String.format(ResManager.loadKDString("企业的名称或者税号已绑定组织“%s”，不能重复导入。", "OrgUpdateImportPlugin_43", "imc-bdm-formplugin"), otherEp.getString("name")), orgMapTemp,
                        epNameField.getColIndex() - 1, taxNoField.getColIndex() - 1, epNameField.getFieldOrder() + "|" + taxNoField.getFieldOrder());
                return true;
            }
        }
        // 已经存在
        if (StringUtils.isNotEmpty(orgEpName) && StringUtils.isNotEmpty(orgTaxNo)) {
            // 已经授权
            if (checkIsPermission(currOrg.getDynamicObject("epinfo"))) {
                // For an organisation already bound and authorised, a different tax number is
                // refused first; only when the tax numbers match is a different name refused.
                if (!taxNo.equals(orgTaxNo)) {
                    ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("epinfo.number"), String.format(ResManager.loadKDString("当前组织已绑定税号“%s”。", "OrgUpdateImportPlugin_44", "imc-bdm-formplugin"), rowData.get("epinfo.number")), orgMapTemp);
                    return true;
                } else if (!epName.equals(orgEpName)) {
                    ExcelHelper.setErrorMessage((Row) rowData.get("row"), fieldMap.get("epinfo.name"), String.format(ResManager.loadKDString("当前组织已绑定企业“%s”。", "OrgUpdateImportPlugin_45", "imc-bdm-formplugin"), rowData.get("epinfo.name")), orgMapTemp);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据组织、名称、税号校验
     *
     * @param number 组织编码
     * @param taxNo  企业税号
     * @param epName 组织名称
     * @return 企业信息
     */
    private DynamicObject checkBindOtherEp(String number, String taxNo, String epName) {
        // Finds an organisation other than this number whose bound enterprise has the given tax
        // number or the given name, and returns it with its name for the message.
        QFilter qFilter = new QFilter("epinfo.number", QCP.equals, taxNo);
        qFilter.or("epinfo.name", QCP.equals, epName);
        QFilter nFilter = new QFilter("number", QCP.not_equals, number);
        return BusinessDataServiceHelper.loadSingle("bdm_org", "name", new QFilter[]{qFilter, nFilter});
    }

    /**
     * 加载已存在的组织
     *
     * @param list 所有组织
     * @return map 已存在的组织
     */
    private Map<String, DynamicObject> loadOrg(List<Map<String, Object>> list) {
        // Duplicate numbers collapse in the set, and all numbers go into one IN query with every
        // bdm_org property. If two records share a number, the later one wins. No match gives an
        // empty map.
        HashSet<String> numberSet = Sets.newHashSetWithExpectedSize(list.size());
        for (Map<String, Object> map : list) {
            String number = (String) map.get("number");
            numberSet.add(number);
        }
        QFilter qFilter = new QFilter("number", QCP.in, numberSet);
        DynamicObject[] load = BusinessDataServiceHelper.load("bdm_org", PropertieUtil.getAllPropertiesSplitByComma("bdm_org", true), qFilter.toArray());
        if (load.length == 0) {
            return Maps.newHashMap();
        }
        return Arrays.stream(load).collect(Collectors.toMap(k -> k.getString("number"), v -> v, (v1, v2) -> v2));
    }

    /**
     * 填充固定格式数据
     *
     * @param list 解析出的数据
     */
    private void fillInData(List<Map<String, Object>> list) {
        // Rewrites each row's display names as stored codes, in place. If nothing matches,
        // specifications becomes "0", isvoucher becomes NO, check_type becomes the YES value, the
        // three channels become "4", and the issue channel and role become "". An unknown
        // equipment type throws.
        for (Map<String, Object> map : list) {
            String equipmenttype = (String) map.get("equipmenttype");
            if (StringUtils.isNotBlank(equipmenttype)) {
                equipmenttype = EquipmentType.getCodeByName(equipmenttype);
                map.put("equipmenttype", equipmenttype);
                if (StringUtils.isBlank(equipmenttype)) {
                    throw new KDBizException(ResManager.loadKDString("设备类型不正确", "OrgUpdateImportPlugin_27", "imc-bdm-formplugin"));
                }
            }
            String specifications = (String) map.get("specifications");
            EnterpriseQualificationEnum enterpriseQualification = EnterpriseQualificationEnum.getByName(specifications);
            map.put("specifications", Objects.isNull(enterpriseQualification) ? "0" : enterpriseQualification.getCode());
            String isVoucher = (String) map.get("isvoucher");
            ConfirmationEnum confirmationEnum = ConfirmationEnum.getByDesc(isVoucher);
            map.put("isvoucher", Objects.isNull(confirmationEnum) ? ConfirmationEnum.NO.getValue() : confirmationEnum.getValue());
            String checkType = (String) map.get("check_type");
            EnterpriseConstant.CheckTypeEnum checkTypeEnum = EnterpriseConstant.CheckTypeEnum.getByName(checkType);
            map.put("check_type", Objects.isNull(checkTypeEnum) ? ConfirmationEnum.YES.getValue() : checkTypeEnum.getCode());

            // 收取渠道
            String collectType = (String) map.get("invoice_collect_channel");
            EnterpriseConstant.AuthTypeEnum collectTypeEnum = EnterpriseConstant.AuthTypeEnum.getByName(collectType);
            map.put("invoice_collect_channel", Objects.isNull(collectTypeEnum) ? "4" : collectTypeEnum.getCode());

            // 用票渠道
            String authType = (String) map.get("authtype");
            EnterpriseConstant.AuthTypeEnum authTypeEnum = EnterpriseConstant.AuthTypeEnum.getByName(authType);
            map.put("authtype", Objects.isNull(authTypeEnum) ? "4" : authTypeEnum.getCode());

            // 记账渠道
            String recordedType = (String) map.get("invoice_recorded_channel");
            EnterpriseConstant.AuthTypeEnum recordedTypeEnum = EnterpriseConstant.AuthTypeEnum.getByName(recordedType);
            map.put("invoice_recorded_channel", Objects.isNull(recordedTypeEnum) ? "4" : recordedTypeEnum.getCode());

            // 发票开具渠道
            String issueChannel = (String) map.get("issuechannel");
            EnterpriseConstant.IssueChannelEnum issueChannelEnum = EnterpriseConstant.IssueChannelEnum.getByName(issueChannel);
            map.put("issuechannel", Objects.isNull(issueChannelEnum) ? "" : issueChannelEnum.getCode());

            // 企业角色
            String enterpriseRole = (String) map.get("enterpriserole");
            EnterpriseConstant.EnterpriseRoleEnum enterpriseRoleEnum = EnterpriseConstant.EnterpriseRoleEnum.getByName(enterpriseRole);
            map.put("enterpriserole", Objects.isNull(enterpriseRoleEnum) ? "" : enterpriseRoleEnum.getCode());
        }
    }

    /**
     * Downloads the fixed template from the templates directory without filling it.
     */
    @Override
    protected void downloadTemplate() {
        ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME);
    }

    /**
     * Builds a filled template for organisations whose epinfo is 0, meaning no enterprise is
     * bound. Company data is taken from bos_org first. Rows still missing a name or tax number are
     * tried in the tax organisation, then in the invoice cloud configuration. The rows are written
     * in that order: complete from bos_org, complete from the tax organisation, then the rest.
     */
    private void downloadSmartTemplate(EventObject event){
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", String.join(",", "name", "number", "epinfo"), new QFilter("epinfo", "=", 0).toArray());

        // With no unbound organisation, nothing is downloaded and no message is shown.
        if(null == orgs || orgs.length == 0){
            return;
        }
        JSONArray firstFullArray = new JSONArray();
        JSONArray secondFullArray = new JSONArray();
        JSONArray tempSecondFullArray = new JSONArray();
        JSONArray thirdFullArray = new JSONArray();

        for(DynamicObject org : orgs){

            DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle("bos_org", String.join(",", "number", "name", "ffirmname", "uniformsocialcreditcode", "faddress", "phone", "depositbank", "bankaccount", "country", "taxpayertype"), new QFilter("number","=",org.getString("number")).toArray());

            JSONObject orgJSON = new JSONObject();
            orgJSON.put("orgName", org.getString("name"));
            orgJSON.put("orgNumber", org.getString("number"));
            //先从bos_org找，找不到从税务组织找，然后发票云配置
            log.info("组织编码{}企业信息补全{}",org.getString("number"),SerializationUtils.toJsonString(bosOrg));
            // A bos_org record fills every column. It lands in the first tier only when both the
            // company name and the tax number are present; otherwise it goes to the next lookup.
            if(null != bosOrg && !StringUtils.isEmpty(bosOrg.getString("number"))){
                orgJSON.put("companyName", bosOrg.getString("ffirmname"));
                orgJSON.put("companyTaxNo", bosOrg.getString("uniformsocialcreditcode"));
                orgJSON.put("companyAddr", bosOrg.getString("faddress") + bosOrg.getString("phone"));
                orgJSON.put("companyAccountBank", bosOrg.getString("depositbank") + bosOrg.getString("bankaccount"));

                if(null != bosOrg.getDynamicObject("country")){
                    orgJSON.put("companyArea", bosOrg.getDynamicObject("country").getString("name"));
                }
                orgJSON.put("companyProperty", bosOrg.getString("taxpayertype"));

                if(!StringUtils.isEmpty(orgJSON.getString("companyName")) && !StringUtils.isEmpty(orgJSON.getString("companyTaxNo"))){
                    firstFullArray.add(orgJSON);
                }else{
                    secondFullArray.add(orgJSON);
                }
            }else{
                secondFullArray.add(orgJSON);
            }
        }

        for(int i = 0; i < secondFullArray.size(); i++){

            JSONObject orgJSON = secondFullArray.getJSONObject(i);

            QFilter qFilter = new QFilter("org.number", "=", orgJSON.getString("orgNumber"));
            // Only the tax organisation entry whose taxation system number is "001" is used, and
            // its first entry supplies the name and unified social credit code.
            QFilter areaFilter = new QFilter("entryentity.entry_taxationsys.number", "=", "001");
            DynamicObject taxMain = BusinessDataServiceHelper.loadSingle("bastax_taxorg", String.join(",", "number", "name", "entryentity.entry_taxpayer",
                    "entryentity.entry_unifiedsocialcode"), qFilter.and(areaFilter).toArray());
            log.info("组织编码{}税务组织补全{}",orgJSON.getString("orgNumber"), SerializationUtils.toJsonString(taxMain));
            if(null == taxMain){
                thirdFullArray.add(orgJSON);
                continue;
            }

            if(StringUtils.isEmpty(orgJSON.getString("companyName"))){
                orgJSON.put("companyName", taxMain.getDynamicObjectCollection("entryentity").get(0).getString("entry_taxpayer"));
            }

            if(StringUtils.isEmpty(orgJSON.getString("companyTaxNo"))){
                orgJSON.put("companyTaxNo", taxMain.getDynamicObjectCollection("entryentity").get(0).getString("entry_unifiedsocialcode"));
            }

            // Only rows that became complete here are kept for the second tier; the rest move on
            // to the third.
            if(!StringUtils.isEmpty(orgJSON.getString("companyName")) && !StringUtils.isEmpty(orgJSON.getString("companyTaxNo"))){
                tempSecondFullArray.add(orgJSON);
            }else{
                thirdFullArray.add(orgJSON);
            }
        }
        // Replaces the second tier with only its completed rows, so rows that moved on are not
        // written twice.
        secondFullArray = tempSecondFullArray;

        for(int i = 0; i < thirdFullArray.size(); i++){
            JSONObject orgJSON = thirdFullArray.getJSONObject(i);
            QFilter qFilter = new QFilter("org.number", "=", orgJSON.getString("orgNumber"));
            // The third lookup fills only missing values. Every row in this tier is written,
            // complete or not.
            DynamicObject company = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg", "taxregnum,firmname",
                    new QFilter[]{
                            qFilter
                    });
            log.info("组织编码{}发票云配置补全{}",orgJSON.getString("orgNumber"), SerializationUtils.toJsonString(company));
            if(null != company){
                if(StringUtils.isEmpty(orgJSON.getString("companyName"))){
                    orgJSON.put("companyName", company.getString("firmname"));
                }
                if(StringUtils.isEmpty(orgJSON.getString("companyTaxNo"))){
                    orgJSON.put("companyTaxNo", company.getString("taxregnum"));
                }
            }
        }



        JSONArray orgArray = new JSONArray();
        if(CollectionUtils.isNotEmpty(firstFullArray)){
            orgArray.addAll(firstFullArray);
        }
        if(CollectionUtils.isNotEmpty(secondFullArray)){
            orgArray.addAll(secondFullArray);
        }
        if(CollectionUtils.isNotEmpty(thirdFullArray)){
            orgArray.addAll(thirdFullArray);
        }

        // The template is read from the classpath. A missing file throws, which the outer catch
        // only logs, so the user receives nothing.
        try (InputStream inputStream = OrgUpdateImportPlugin.class.getClassLoader().getResourceAsStream(TEMPLATE_DIR + "/" + TEMPLATE_NAME)) {
            if (inputStream == null) {
                throw new IllegalArgumentException("template.xlsx not found in classpath");
            }
            Workbook workbook = new XSSFWorkbook(inputStream);
            Sheet sheet = workbook.getSheetAt(0);
            for(int i = 0; i < orgArray.size(); i++){
                // Rows start at index 2, the same startRow the import uses, so a downloaded file
                // can be uploaded back. The columns are fixed at 0 to 5: organisation number,
                // organisation name, company name, tax number, address, bank.
                Row xssfRow = sheet.createRow(i + 2);
                Cell orgNumberCell = xssfRow.createCell(0);
                orgNumberCell.setCellValue(orgArray.getJSONObject(i).getString("orgNumber"));

                Cell orgNameCell = xssfRow.createCell(1);
                orgNameCell.setCellValue(orgArray.getJSONObject(i).getString("orgName"));

                Cell companyNameCell = xssfRow.createCell(2);
                companyNameCell.setCellValue(orgArray.getJSONObject(i).getString("companyName"));
                Cell companyTaxNoCell = xssfRow.createCell(3);
                companyTaxNoCell.setCellValue(orgArray.getJSONObject(i).getString("companyTaxNo"));
                Cell companyAddrCell = xssfRow.createCell(4);
                companyAddrCell.setCellValue(orgArray.getJSONObject(i).getString("companyAddr"));
                Cell companyAccountCell = xssfRow.createCell(5);
                companyAccountCell.setCellValue(orgArray.getJSONObject(i).getString("companyAccountBank"));

            }
            // 创建文件输出流
            ByteArrayInputStream bais = null;
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                workbook.write(byteArrayOutputStream);
                bais = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                //文件到期时间 秒
                int timeoutSeconds = 7200;
                // The file is kept in the temporary file cache for 7200 seconds (two hours) and
                // opened in the browser through the returned URL.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(TEMPLATE_NAME, bais, timeoutSeconds);
                this.getView().openUrl(url);
            }catch (Exception e){
                log.error("导出企业信息数据失败", e);
            }finally {
                // The workbook and the byte stream are closed here whether the export succeeded or
                // not; a close failure is only logged.
                if(workbook != null){
                    try {
                        workbook.close();
                    } catch (IOException e) {
                        log.error("导出企业信息 IO close 失败", e);
                    }
                }

                if(bais != null){
                    try {
                        bais.close();
                    } catch (IOException e) {
                        log.error("关闭文件流失败");
                    }
                }
            }
        } catch (Exception e ){
            log.error("导出企业信息数据失败", e);
        }
    }
}
