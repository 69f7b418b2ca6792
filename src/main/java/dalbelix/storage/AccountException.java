package dalbelix.storage;

/**
 * An account's transactions could not be read from NRS
 */
public final class AccountException extends Exception {

    public AccountException(final String message) {
        super(message);
    }
}
