/*
 * One company from the name query, bound from the JSON array by field name (name, taxNo).
 */
package kd.imc.bdm.common.model;

/**
 * 企业名称查询结果
 */
public class CompanyInfo {

    private String name;

    private String taxNo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }
}
