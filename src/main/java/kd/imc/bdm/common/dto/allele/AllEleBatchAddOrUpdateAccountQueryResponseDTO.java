/*
 * Per-account processing result. status is a string, so compare it with "1", "0" or "-1" as text.
 * description holds the text the service returned for that account.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 新增/修改电子税局账号的处理结果：status 0 处理中，-1 失败，1 成功
 */
public class AllEleBatchAddOrUpdateAccountQueryResponseDTO {

    private String account;

    private String status;

    private String description;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
