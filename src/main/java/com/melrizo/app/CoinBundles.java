package com.melrizo.app;

/**
 * Coin bundle catalog. Each bundle opens a Stripe Payment Link.
 */
public final class CoinBundles {

    public static final class Bundle {
        public final String id, name, priceLabel, bonusLabel, paymentLink;
        public final int coins;
        Bundle(String id, String name, String priceLabel, int coins, String bonusLabel, String paymentLink) {
            this.id = id; this.name = name; this.priceLabel = priceLabel;
            this.coins = coins; this.bonusLabel = bonusLabel; this.paymentLink = paymentLink;
        }
    }

    /**
     * Coins per dollar rise with the bundle size and the bonus labels are display text only;
     * nothing here computes them from the coin counts.
     */
    public static final Bundle[] BUNDLES = {
        new Bundle("handful", "Handful", "$0.99", 25, "",
                "https://buy.stripe.com/PAYMENT_LINK_HANDFUL"),
        new Bundle("stack", "Stack", "$4.99", 130, "+4% bonus",
                "https://buy.stripe.com/PAYMENT_LINK_STACK"),
        new Bundle("crate", "Crate", "$9.99", 275, "+10% bonus",
                "https://buy.stripe.com/PAYMENT_LINK_CRATE"),
        new Bundle("vault", "Vault", "$19.99", 575, "+15% bonus",
                "https://buy.stripe.com/PAYMENT_LINK_VAULT"),
        new Bundle("dragon", "Dragon Hoard", "$49.99", 1560, "+25% bonus",
                "https://buy.stripe.com/PAYMENT_LINK_DRAGON"),
        new Bundle("whale", "Whale Hoard", "$99.99", 3375, "+35% bonus",
                "https://buy.stripe.com/PAYMENT_LINK_WHALE"),
    };

    /** Payment link with the user id attached as client_reference_id, or null without a link. */
    public static String checkoutUrl(Bundle b, String userId) {
        if (b == null || b.paymentLink == null || b.paymentLink.isEmpty()) return null;
        // Keeps any existing query string intact by choosing "&" when the link already has one.
        String separator = b.paymentLink.contains("?") ? "&" : "?";
        // The user id is URL-encoded, and the Stripe session reports it back as client_reference_id.
        return b.paymentLink + separator + "client_reference_id=" + android.net.Uri.encode(userId);
    }
}
