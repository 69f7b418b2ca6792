/*
 * Abstract checked base of the order exceptions, holding only a message.
 */
package dalbelix.market;

abstract public class OrderException extends Exception {

    protected OrderException(final String message) {
        super(message);
    }
}
