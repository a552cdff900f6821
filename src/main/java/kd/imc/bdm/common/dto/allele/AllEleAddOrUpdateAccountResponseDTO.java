/*
 * Carries only the batch number that the accepting call returns.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 新增/修改电子税局账号的受理结果
 */
public class AllEleAddOrUpdateAccountResponseDTO {

    private String batchNo;

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
}
