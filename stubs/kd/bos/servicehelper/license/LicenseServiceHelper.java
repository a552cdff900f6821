// Stand-in for the host platform's API (kd.bos): the licence service. It answers unlicensed, always:
// no product is licensed, so no licence group has any licences.
package kd.bos.servicehelper.license;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    /** The number of licences bought for a licence group: none. */
    public static int getLicenseCount(String groupNo) {
        return 0;
    }

    /** The licensed products: none. */
    public static java.util.List<java.util.Map<String, String>> getProductInfos() {
        return new java.util.ArrayList<>();
    }
}
