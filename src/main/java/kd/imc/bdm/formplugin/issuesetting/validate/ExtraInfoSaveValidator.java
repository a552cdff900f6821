package kd.imc.bdm.formplugin.issuesetting.validate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;

/**
 * Validates extra-info entries. Name and type are checked in an else-if chain, so only the first
 * failure among them is reported and the value is checked only once both pass. The value rules
 * then depend on the type: "2" accepts a date field or a yyyy-MM-dd string, "0" and "1" need a
 * value, and "1" must be numeric.
 */
public class ExtraInfoSaveValidator  extends AbstractValidator {
    /**
     * Shared limit for both name and value length, measured in Java characters.
     */
    private static final int MAX_LENGTH = 200;
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String name = data.getString("name");
            String type = data.getString("extrainfotype");
            String value = data.getString("extrainfovalue");
            Date date = data.getDate("extrainfotime");
            if (StringUtils.isBlank(name)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“附加要素名称”不能为空。",
						"ExtraInfoSaveValidator_347", "imc-bdm-formplugin", new Object[0]));
            } else if (name.length() > MAX_LENGTH) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“附加要素名称”字符长度应小于等于200。",
						"ExtraInfoSaveValidator_412", "imc-bdm-formplugin", new Object[0]));
            } else if (StringUtils.isBlank(type)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“附加要素类型”不能为空。",
						"ExtraInfoSaveValidator_563", "imc-bdm-formplugin", new Object[0]));
            } else if (!"0".equals(type) && !"1".equals(type) && !"2".equals(type)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“附加要素类型”有误。",
						"ExtraInfoSaveValidator_652", "imc-bdm-formplugin", new Object[0]));
            } else {
                // For type "2" a filled date field alone is enough. The string value is optional,
                // but when present it must parse.
                if ("2".equals(type)) {
                    if (null == date && StringUtils.isBlank(value)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("“附加要素值”不能为空。",
								"ExtraInfoSaveValidator_478", "imc-bdm-formplugin", new Object[0]));
                        // continue skips the length and numeric checks, so each entity reports at
                        // most one value error.
                        continue;
                    }

                    try {
                        if (StringUtils.isNotBlank(value)) {
                            // The parsed date is discarded. The call only serves to throw on a
                            // badly formatted string, which the catch turns into a format error.
                            DateUtils.stringToDate(value, "yyyy-MM-dd");
                        }
                    } catch (Exception e) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("“附加要素值”格式有误，日期格式应为yyyy-MM-dd。",
								"ExtraInfoSaveValidator_735", "imc-bdm-formplugin", new Object[0]));
                        continue;
                    }
                } else if (StringUtils.isBlank(value)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("“附加要素值”不能为空。",
							"ExtraInfoSaveValidator_478", "imc-bdm-formplugin", new Object[0]));
                    continue;
                }

                // A blank value can reach here only for type "2" with a date set, and that case
                // passes. The length check runs before the numeric one, so a 250-digit type "1"
                // value reports only the length error.
                if (StringUtils.isNotBlank(value) && value.length() > MAX_LENGTH) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("“附加要素值”字符长度应小于等于200。",
							"ExtraInfoSaveValidator_821", "imc-bdm-formplugin", new Object[0]));
                } else if ("1".equals(type) && !BigDecimalUtil.isNumber(value)) {
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("“附加要素值”格式有误，数值类型只能填写数字。",
							"ExtraInfoSaveValidator_569", "imc-bdm-formplugin", new Object[0]));
                }
            }
        }
    }
}
