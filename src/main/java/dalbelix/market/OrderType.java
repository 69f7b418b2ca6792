/*
 * Message kinds that MarketInfo.typeOf returns from classifying request JSON.
 */
package dalbelix.market;

public enum OrderType {
    EMPTY,
    LIST,
    BUY,
    PURCHASED,
    REFUNDED,
    CANCEL,
    ANNOUNCEMENT
}
