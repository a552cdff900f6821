/*
 * One enterprise returned by queryActivedEpInfo. Only its tax number is read, as the key for
 * account and tenant lookups.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 租户下已开通数电的企业
 */
public class AllEleQueryEpinfoDTO {

    private String taxNo;

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }
}
