/*
 * Order exception subtype that carries only a message and no fields.
 */
package dalbelix.market;

public final class UnavailableException extends OrderException {

    public UnavailableException(final String message) {
        super(message);
    }
}
