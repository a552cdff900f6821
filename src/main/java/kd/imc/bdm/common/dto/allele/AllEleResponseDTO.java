/*
 * Reply whose three fields are set once in the constructor and have no setters. The caller chooses
 * the type of data.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 发票云数电接口的应答
 */
public class AllEleResponseDTO<T> {

    /**
     * Boolean wrapper, so success may be null as well as true or false.
     */
    private Boolean success;

    private String description;

    private T data;

    public AllEleResponseDTO(Boolean success, String description, T data) {
        this.success = success;
        this.description = description;
        this.data = data;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getDescription() {
        return description;
    }

    public T getData() {
        return data;
    }
}
