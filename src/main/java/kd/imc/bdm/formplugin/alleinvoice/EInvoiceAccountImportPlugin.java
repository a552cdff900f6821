/*
 * Imports electronic-account configurations, one row per tax number with its list of accounts, as
 * overrides of existing records matched by tax number. Before the framework saves, each row is
 * checked in turn: its tax number must already have a record, and its accounts must not repeat,
 * must not give a default business more than one default account, and must carry the fields their
 * login type needs. They must also pass `EAccountSaveValidator`'s default check. A row that passes
 * has all its accounts sent to the remote service in one batch, and the outcome is polled. A row
 * that fails at any step is logged as failed and removed from the list, so only fully accepted
 * rows reach the save.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleAddOrUpdateAccountDTO;
import kd.imc.bdm.common.dto.allele.AllEleAddOrUpdateAccountResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleBatchAddOrUpdateAccountQueryResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.service.AllEleAccountSyncServiceImpl;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.formplugin.alleinvoice.op.validator.EAccountSaveValidator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @ClassName EInvoiceAccountImportPlugin
 * @Description 电子账号数据导入插件：校验导入数据，向AWS新增或更新账号并查询处理结果
 */

public class EInvoiceAccountImportPlugin extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(EInvoiceAccountImportPlugin.class);

    // 以税号作为导入匹配字段
    public String getDefaultKeyFields() {
        // Imported rows are matched to existing records through their taxno.
        return "taxno";
    }

    public String getDefaultImportType() {
        // Imports override matched records, and the locked UIs below stop users from changing this
        // or the key field.
        return "override";
    }

    public List<String> getDefaultLockUIs() {
        List<String> lockKeys = new ArrayList<>();
        lockKeys.add("keyfields");
        lockKeys.add("importtype");
        return lockKeys;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // `checkData` removes rejected rows from this same list after the base handling, so the
        // save that follows sees only accepted rows.
        super.beforeSave(billdatas, logger);
        checkData(billdatas, logger);
    }

    /**
     * 校验数据
     *
     * @param rowdatas 入参
     * @param logger   入参
     */
    private void checkData(List<ImportBillData> rowdatas, ImportLogger logger) {

        // 判断当前导入的电子账号配置所有的税号是否存在
        for (Iterator<ImportBillData> iterator = rowdatas.iterator(); iterator.hasNext(); ) {
            // The explicit iterator lets rejected rows be removed safely while looping.
            ImportBillData rowdata = iterator.next();
            // 获取账号的数据
            JSONObject accountJson = (JSONObject) rowdata.getData();
            // 判断账号
            String taxNo = accountJson.getString("taxno");
            // Only tax numbers that already have a record can be imported; this plugin never
            // creates the header.
            if (!QueryServiceHelper.exists("bdm_einvoice_account", new QFilter("taxno", "=", taxNo).toArray())) {
                logger.log(rowdata.getStartIndex(), String.format(ResManager.loadKDString("不存在税号为%s的数电配置。请先点击升级数电票按钮，新增该税号的数电配置再进行导入。", "EInvoiceAccountImportPlugin_0", "imc-bdm-formplugin"), taxNo)).fail();
                iterator.remove();
                continue;
            }
            // Maps each stored account to its entry id, keeping the first id when an account
            // repeats; imported items that match get that id, so they update the stored entry
            // instead of adding one.
            Map<String, Long> account2IdMap = new HashMap<>(1);
            DynamicObjectCollection queryAccountList = QueryServiceHelper.query("bdm_einvoice_account",
                    String.join(",", "entryentity.account as account", "entryentity.id as id",
                            "entryentity.defaultbusiness as defaultbusiness","entryentity.channeltype as channeltype", "entryentity.isdefault as isdefault"), new QFilter("taxno", "=", taxNo).toArray());
            if (CollectionUtils.isNotEmpty(queryAccountList)) {
                account2IdMap = queryAccountList.stream().collect(Collectors.toMap(k -> k.getString("account"), v -> v.getLong("id"), (v1, v2) -> v1));
            }

            // 校验当前税号是否有重复条目
            int issueDefaultNum = 0;
            int inputDefaultNum = 0;
            String errMsg = "";
            JSONArray accountItems = accountJson.getJSONArray("entryentity");
            if (accountItems != null && !accountItems.isEmpty()) {
                List<AllEleAddOrUpdateAccountDTO> accountList = new ArrayList<>(accountItems.size());
                Set<String> accountSet = new HashSet<>(accountItems.size());
                for (int i = 0; i < accountItems.size(); i++) {
                    JSONObject accountItem = (JSONObject) accountItems.get(i);
                    Long id = account2IdMap.get(accountItem.getString("account"));
                    if (id != null) {
                        accountItem.put("id", id);
                    }
                    // 1. 判断当前的配置是否有重复的账号
                    if (accountSet.contains(accountItem.getString("account"))) {
                        errMsg = String.format(ResManager.loadKDString("导入失败，税号[%1$s]账号[%2$s]存在重复的账号。", "EInvoiceAccountImportPlugin_6", "imc-bdm-formplugin"), taxNo, accountItem.getString("account"));
                        break;
                    } else {
                        accountSet.add(accountItem.getString("account"));
                    }
                    // 2. 判断开票的默认业务，不允许有两个
                    // 进项：默认业务包含收票管理的默认账号只能有1个
                    String defaultBusiness = accountItem.getString("defaultbusiness");
                    // A default item adds to the output counter when its business is output and to
                    // the input counter when it is input; a business that is both adds to both
                    // unless the first increment already fails. Two default items with output
                    // businesses therefore fail at the second.
                    if ("1".equals(accountItem.get("isdefault"))) {
                        if (AllEleAuthHelper.isOutputBusiness(defaultBusiness) && ++issueDefaultNum > 1) {
                            errMsg = String.format(ResManager.loadKDString("税号[%s]导入失败，默认业务包含开票管理的默认账号只能有1个!", "EInvoiceAccountImportPlugin_7", "imc-bdm-formplugin"), taxNo);
                            break;
                        } else if (AllEleAuthHelper.isInputBusiness(defaultBusiness) && ++inputDefaultNum > 1) {
                            errMsg = String.format(ResManager.loadKDString("税号[%s]导入失败，默认业务包含收票管理的默认账号只能有1个!", "EInvoiceAccountImportPlugin_8", "imc-bdm-formplugin"), taxNo);
                            break;
                        }
                    }
                    // 3. 校验登录类型相关字段及默认账号
                    errMsg = checkAccountItem(accountItem, queryAccountList, taxNo);
                    if (StringUtils.isNotBlank(errMsg)) {
                        break;
                    }

                    // 4. 添加到待更新列表中
                    AllEleAddOrUpdateAccountDTO addOrUpdateAccountDTO = JSONObject.parseObject(accountItem.toJSONString(), AllEleAddOrUpdateAccountDTO.class);
                    addOrUpdateAccountDTO.setIndex(i);
                    addOrUpdateAccountDTO.setTaxNo(taxNo);
                    addOrUpdateAccountDTO.setCityName(accountJson.getString("cityname"));
                    addOrUpdateAccountDTO.setLoginType(accountItem.getString("logintypes"));
                    accountList.add(addOrUpdateAccountDTO);
                }
                // 判断当前Item的数据
                if (StringUtils.isNotBlank(errMsg)) {
                    logger.log(rowdata.getStartIndex(), errMsg).fail();
                    iterator.remove();
                    continue;
                }
                // 调用AWS接口，新增或更新账号数据
                if (CollectionUtils.isNotEmpty(accountList)) {
                    AllEleAccountSyncServiceImpl allEleAccountSyncService = new AllEleAccountSyncServiceImpl();
                    // All accounts of a row go in one call; if the call fails, the row is rejected
                    // with the response description.
                    AllEleResponseDTO<AllEleAddOrUpdateAccountResponseDTO> response = allEleAccountSyncService.addOrUpdateAccount2Aws(accountList);
                    // 调用接口失败，停止处理
                    if (!response.getSuccess()) {
                        logger.log(rowdata.getStartIndex(), response.getDescription()).fail();
                        iterator.remove();
                        continue;
                    }

                    // A non-blank message means the remote processing reported a failure or never
                    // finished; the row is then rejected.
                    String message = queryAddAccountResult(allEleAccountSyncService, accountList, response);
                    if(StringUtils.isNotBlank(message)){
                        logger.log(rowdata.getStartIndex(), message).fail();
                        iterator.remove();
                    }
                }
            } else {
                // A row without any account entries is rejected.
                logger.log(rowdata.getStartIndex(), String.format(ResManager.loadKDString("税号%s未填写数电账号，请重新填写再进行导入。", "EInvoiceAccountImportPlugin_9", "imc-bdm-formplugin"), taxNo)).fail();
                iterator.remove();
            }
        }
    }

    /**
     * 校验账号相关的信息
     *
     * @param accountItem
     * @param queryAccountList
     * @param taxNo
     * @return String errMsg
     */
    private String checkAccountItem(JSONObject accountItem, DynamicObjectCollection queryAccountList, String taxNo) {
        // Login type "3" needs both app key and app secret, and types "2" and "3" need a mobile
        // number that passes `RegexUtil.isMobile`; the first failed check returns its message.
        if ("3".equals(accountItem.getString("logintypes"))) {
            if (StringUtils.isBlank(accountItem.getString("appkey"))) {
                return String.format(ResManager.loadKDString("税号[%1$s]账号[%2$s]登录类型为小号登录时，第三方app_key不能为空。", "EInvoiceAccountImportPlugin_4", "imc-bdm-formplugin"), taxNo, accountItem.getString("account"));
            }
            if (StringUtils.isBlank(accountItem.getString("appsecret"))) {
                return String.format(ResManager.loadKDString("税号[%1$s]账号[%2$s]登录类型为小号登录时，第三方app_secret不能为空。", "EInvoiceAccountImportPlugin_5", "imc-bdm-formplugin"), taxNo, accountItem.getString("account"));
            }
        }
        if ("2".equals(accountItem.getString("logintypes")) || "3".equals(accountItem.getString("logintypes"))) {
            if (StringUtils.isBlank(accountItem.getString("verifiedmobileno"))) {
                return String.format(ResManager.loadKDString("税号[%1$s]账号[%2$s]登录类型为小号登录或APP自动登录时，实名认证手机号不能为空。", "EInvoiceAccountImportPlugin_10", "imc-bdm-formplugin"), taxNo, accountItem.getString("account"));
            } else if (!RegexUtil.isMobile(accountItem.getString("verifiedmobileno"))) {
                return String.format(ResManager.loadKDString("税号[%1$s]账号[%2$s]的实名认证手机号格式不正确。", "EInvoiceAccountImportPlugin_11", "imc-bdm-formplugin"), taxNo, accountItem.getString("account"));
            }
        }
        EAccountSaveValidator saveValidator = new EAccountSaveValidator();
        // The defaults are counted with this item in place of the stored row of the same account.
        queryAccountList.removeIf(item -> StringUtils.equals(accountItem.getString("account"), item.getString("account")));
        // The added row has no account set, so later removals never drop it; each checked item
        // therefore stays in the shared list for the checks of the items after it.
        DynamicObject importedItem = queryAccountList.addNew();
        importedItem.set("isdefault", accountItem.get("isdefault"));
        importedItem.set("channeltype", accountItem.get("channeltype"));
        importedItem.set("defaultbusiness", accountItem.get("defaultbusiness"));
        // The fourth argument is true only when the item matched a stored account and received its
        // id.
        return saveValidator.checkAccountDefault(accountItem, queryAccountList, accountItem.containsKey("id"), taxNo);
    }

    /**
     * Waits 10 s, then polls up to 10 times with 5 s between polls. Status "0" means another poll
     * is needed, "-1" returns that account's failure, and anything else counts as done. The worst
     * case is 10 + 10 × 5 = 60 s of blocking per row, ending with the no-result message.
     */
    private String queryAddAccountResult(AllEleAccountSyncServiceImpl allEleAccountSyncService, List<AllEleAddOrUpdateAccountDTO> accountList, AllEleResponseDTO<AllEleAddOrUpdateAccountResponseDTO> response){
        // 查询结果
        String errMsg = "";
        try {
            Thread.sleep(10 * 1000);
            for (int i = 0; i < 10; i++) {
                AllEleResponseDTO<JSONArray> queryResponse = allEleAccountSyncService.queryAddOrUpDateResponse(accountList, response);
                if (!queryResponse.getSuccess()) {
                    errMsg = String.format(ResManager.loadKDString("税号[%1$s]下的所有账号都更新失败，失败原因：%2$s", "EInvoiceAccountImportPlugin_3", "imc-bdm-formplugin"), accountList.get(0).getTaxNo(), queryResponse.getDescription());
                    return errMsg;
                }
                JSONArray array = queryResponse.getData();
                List<AllEleBatchAddOrUpdateAccountQueryResponseDTO> queryDataResponse = JSONArray.parseArray(array.toString(), AllEleBatchAddOrUpdateAccountQueryResponseDTO.class);
                boolean needQuery = false;
                // The scan stops at the first "0", so a "-1" listed after a pending account is
                // only seen on a later poll.
                for (AllEleBatchAddOrUpdateAccountQueryResponseDTO accountQueryResponse : queryDataResponse) {
                    if ("0".equals(accountQueryResponse.getStatus())) {
                        needQuery = true;
                        break;
                    } else if ("-1".equals(accountQueryResponse.getStatus())) {
                        errMsg = String.format(ResManager.loadKDString("税号[%1$s]下的所有账号都更新失败，失败原因：账号[%2$s]%3$s", "EInvoiceAccountImportPlugin_2", "imc-bdm-formplugin"), accountList.get(0).getTaxNo(), accountQueryResponse.getAccount(), accountQueryResponse.getDescription());
                        return errMsg;
                    }
                }
                if (!needQuery) {
                    break;
                }
                Thread.sleep(5 * 1000);
                // This check comes after the sleep, so the tenth poll is still followed by a 5 s
                // wait before giving up.
                if (i == 9) {
                    errMsg = String.format(ResManager.loadKDString("税号[%s]未获取新增/修改电子税局账号结果，请稍后重试!", "EInvoiceAccountImportPlugin_1", "imc-bdm-formplugin"), accountList.get(0).getTaxNo());
                    return errMsg;
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, returns its message as the row error;
            // one without a message (no data array) returns the no-result message.
            LOGGER.error(String.format("导入电子税局账号失败，税号[%s], 失败信息[%s]", accountList.get(0).getTaxNo(), e.getMessage()), e);
            errMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : String.format(ResManager.loadKDString("税号[%s]未获取新增/修改电子税局账号结果，请稍后重试!", "EInvoiceAccountImportPlugin_1", "imc-bdm-formplugin"), accountList.get(0).getTaxNo());
            return errMsg;
        }
        // This is reached only when a poll found no pending account; the blank message means the
        // row succeeded.
        return errMsg;
    }

}
