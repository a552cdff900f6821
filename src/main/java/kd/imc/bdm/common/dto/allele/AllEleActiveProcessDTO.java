/*
 * Result filled by AllEleAuthHelper.saveAuthAndEpInfo. totalQueryNum is the count of distinct tax
 * numbers seen, successNum the count of accounts saved, and failMessage the joined failure lines.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电账号更新结果：可导入数、导入成功数、失败信息
 */
public class AllEleActiveProcessDTO {

    /**
     * The counts start at 0 rather than null, so an unfilled result reads as nothing processed.
     * failMessage starts as null.
     */
    private Integer totalQueryNum = 0;

    private Integer successNum = 0;

    private String failMessage;

    public Integer getTotalQueryNum() {
        return totalQueryNum;
    }

    public void setTotalQueryNum(Integer totalQueryNum) {
        this.totalQueryNum = totalQueryNum;
    }

    public Integer getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(Integer successNum) {
        this.successNum = successNum;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }
}
