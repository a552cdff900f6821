/*
 * Declares a deprecated form plugin with no members or behavior of its own.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class AllEleEmailPlugin extends AbstractFormPlugin {
}
