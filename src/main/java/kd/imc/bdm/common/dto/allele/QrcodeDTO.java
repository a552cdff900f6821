/*
 * Built by queryQrCodeCreate from the reply's data object, and holds only the image URL.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 绑定微信的二维码
 */
public class QrcodeDTO {

    private String imgUrl;

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
