/*
 * Order exception subtype that carries only a message and no fields.
 */
package dalbelix.market;

public final class ExpiredException extends OrderException {

    public ExpiredException(final String message) {
        super(message);
    }
}
