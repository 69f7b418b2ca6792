/*
 * Checked error that every read method in these order classes throws for bad input.
 */
package dalbelix.market;

public final class InvalidFieldException extends OrderException {

    public InvalidFieldException(final String message) {
        super(message);
    }
}
