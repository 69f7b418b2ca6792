package dalbelix;

/**
 * A call to the NRS API failed or was refused
 */
public final class NxtApiException extends Exception {

    public NxtApiException(final String message) {
        super(message);
    }
}
