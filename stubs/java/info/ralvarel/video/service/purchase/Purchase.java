/*
 * Stand-in for the Google Play in-app billing client, which is not rebuilt here. It answers unpaid:
 * a Purchase exists only after a test made the purchase flow succeed (see IabHelper). The app only
 * passes purchases back to the helper, so the class has no members.
 */
package info.ralvarel.video.service.purchase;

/**
 * A finished purchase, handed to the purchase listener and back to consumeAsync.
 */
public class Purchase {
}
