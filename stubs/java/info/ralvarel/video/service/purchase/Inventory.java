/*
 * Stand-in for the Google Play in-app billing client, which is not rebuilt here. It answers unpaid:
 * the inventory holds nothing. Only the members the app calls are present.
 */
package info.ralvarel.video.service.purchase;

/**
 * Purchases the user owns; the stand-in's inventory is always empty.
 */
public class Inventory {

    /**
     * Always null: nothing is owned.
     */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
