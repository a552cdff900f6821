package kd.imc.bdm.formplugin.alleinvoice;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <h3>激活码导入插件</h3>
 *
 */
public class ActiveCodeImportPlugin extends AbstractFormPlugin {
}
