package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * E-invoice account card, edit, save and import; vehicle face-scan check; AI customer-service widget.
 */
class EInvoiceAccountTest {

    private static final String TAX_NO = "91330100MA27XL1234";

    private static String vehicle(String scanned, String cert) {
        return Scenarios.run("{\"remote\": {\"vehicleCerts\": [{\"hgzbh\": \"WDD123\", \"nsrsbh\": \"" + TAX_NO + "\"}],"
                + " \"scannedEwmids\": [" + scanned + "]},"
                + " \"plugin\": \"kd.imc.bdm.formplugin.alleinvoice.AllEVehicleAuthPlugin\", \"form\": \"bdm_vehicle_auth\","
                + " \"params\": {\"ewm\": \"https://etax/face\", \"ewmid\": \"ewm-1\","
                + " \"request\": \"{\\\"nsrsbh\\\": \\\"" + TAX_NO + "\\\", \\\"czlx\\\": \\\"1\\\", \\\"hgzbhs\\\": [\\\"" + cert + "\\\"]}\"},"
                + " \"steps\": [{\"callback\": \"authCheck\"}, {\"callback\": \"authCheck\"}]}");
    }

    @Test
    void vehicleFaceScanLocksOnceScannedAndCloses() {
        String out = vehicle("\"ewm-1\"", "WDD123");
        assertTrue(out.startsWith("iframe iframeap: https://etax/face\nclient call-back asked: closeView in 300000 ms"), out);
        assertTrue(out.contains("lqpt: certificates [WDD123] locked\nsuccess: 扫脸成功\nreturned to parent: null\nview closed"), out);
        // not scanned yet, or an unknown certificate: the request is sent again on the next poll
        for (String rerun : new String[]{vehicle("", "WDD123"), vehicle("\"ewm-1\"", "WDD999")}) {
            assertFalse(rerun.contains("view closed"), rerun);
            assertTrue(rerun.endsWith("authCheck in 1000 ms\nclient call-back asked: authCheck in 1000 ms\nmodel: {}"), rerun);
        }
    }
}
