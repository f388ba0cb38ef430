package com.zalrinia.meikoidate.codable;

/**
 * 課金情報の解析
 *
 */
public class PurchaseInfo {

    /**
     * プロダクトID
     */
    private String productId;
    
}
