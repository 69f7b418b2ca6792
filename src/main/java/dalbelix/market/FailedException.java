/*
 * Order exception subtype that carries only a message and no fields.
 */
package dalbelix.market;

public final class FailedException extends OrderException {

    public FailedException(final String message) {
        super(message);
    }
}
