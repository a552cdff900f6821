/*
 * Holds a fixed, read-only set of invoice type codes used to recognise all-electronic invoice
 * types.
 */
package kd.imc.bdm.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * 发票种类工具
 */
public class InvoiceUtils {

    /**
     * 全部数电票的发票种类：数电专票、数电普票、数电机动车及二手车（电票、纸票）
     */
    private static final Collection<String> ALL_E_INVOICE_TYPE = Collections.unmodifiableList(
            Arrays.asList("08xdp", "10xdp", "83xdp", "84xdp", "06xdp", "51xdp"));

    /**
     * Returns the shared unmodifiable list, so any attempt to add or remove throws
     * UnsupportedOperationException.
     */
    public static Collection<String> getAllEInvoiceType() {
        return ALL_E_INVOICE_TYPE;
    }
}
