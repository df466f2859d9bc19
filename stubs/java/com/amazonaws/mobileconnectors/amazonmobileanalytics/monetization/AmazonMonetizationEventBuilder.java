// Stand-in for AWS Mobile Analytics' monetization event builder (obfuscated names as called:
// a(client) = create, e = withProductId, d = withFormattedItemPrice, b = withQuantity, a() = build).
package com.amazonaws.mobileconnectors.amazonmobileanalytics.monetization;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;

public class AmazonMonetizationEventBuilder {
    private final EventClient client;
    private String productId;
    private String formattedPrice;
    private double quantity;

    private AmazonMonetizationEventBuilder(EventClient client) {
        this.client = client;
    }

    public static AmazonMonetizationEventBuilder a(EventClient client) {
        return new AmazonMonetizationEventBuilder(client);
    }

    public AmazonMonetizationEventBuilder e(String productId) {
        this.productId = productId;
        return this;
    }

    public AmazonMonetizationEventBuilder d(String formattedPrice) {
        this.formattedPrice = formattedPrice;
        return this;
    }

    public AmazonMonetizationEventBuilder b(double quantity) {
        this.quantity = quantity;
        return this;
    }

    /**
     * Builds the event even when the product id or price was never set, whereas the AWS SDK's
     * builder checks these and then returns null.
     */
    public AnalyticsEvent a() {
        return client.a("_monetization.purchase")
                .b("_product_id", productId)
                .b("_item_price_formatted", formattedPrice)
                .a("_quantity", quantity);
    }
}
