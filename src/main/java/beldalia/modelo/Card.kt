package beldalia.modelo

/**
 * Card data the gateway returns when a card is added; an unknown brand gives empty strings.
 */
class Card {
    /**
     * Nullable: a caller must handle both null and the empty string.
     */
    var type: String? = null
    var category: String? = null
}
