/*
 * Gathers the Exchange tags' error reporting into static methods that all go through fail, so the
 * exception type and the key format are chosen in one place. The methods are declared void but
 * none returns normally. The tags call them as a plain statement, for example in the else branch
 * of doEndTag when no action matches, and any code after the call is not reached.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.util.RB;

/**
 * Each method always throws an ExchangeException. Its message is the bundle text
 * "ExchangeExceptions.<name without throw>", with the arguments filled in order.
 */
public final class ExchangeExceptions {

    /**
     * No instances: the class is used only through its static methods.
     */
    private ExchangeExceptions() {
    }

    /**
     * The key is the prefix plus the name, so throwInvalidEmailException("to") looks up
     * "ExchangeExceptions.InvalidEmailException" with "to" as its only argument. The class, key
     * and arguments go to RB.getString together, and the resulting text becomes the exception
     * message.
     */
    private static void fail(String name, Object... args) {
        throw new ExchangeException(RB.getString(ExchangeExceptions.class, "ExchangeExceptions." + name, args));
    }

    /**
     * Two-argument methods pass their parameters in declaration order, here attribute then
     * connection. Reordering them would swap the values placed in the message text.
     */
    public static void throwConnectionClosedException(String attribute, String connection) { fail("ConnectionClosedException", attribute, connection); }
    public static void throwConnectionException(String server, String reason) { fail("ConnectionException", server, reason); }
    public static void throwConnectionRefusedException(String server) { fail("ConnectionRefusedException", server); }
    public static void throwConnectionTimeoutException(String server) { fail("ConnectionTimeoutException", server); }
    public static void throwExchangeAttachmentIOException(String path) { fail("ExchangeAttachmentIOException", path); }
    /**
     * This and the two login methods below take no arguments, so their message text gets nothing
     * filled in.
     */
    public static void throwExchangeConnectionException() { fail("ExchangeConnectionException"); }
    public static void throwExchangeHttpsLoginException() { fail("ExchangeHttpsLoginException"); }
    public static void throwExchangeLoginException() { fail("ExchangeLoginException"); }
    public static void throwExchangeSSLHandshakeException(String server) { fail("ExchangeSSLHandshakeException", server); }
    public static void throwGenericExchangeActionException(String reason) { fail("GenericExchangeActionException", reason); }
    /**
     * Attribute comes before path, matching the order of the parameters.
     */
    public static void throwInvalidAttachmentDirectoryException(String attribute, String path) { fail("InvalidAttachmentDirectoryException", attribute, path); }
    /**
     * Key first, then tag name.
     */
    public static void throwInvalidAttributeKeyException(String key, String tagName) { fail("InvalidAttributeKeyException", key, tagName); }
    /**
     * ExchangeConnectionTag and ExchangeMailTag both call this when the action attribute matches
     * none of their actions.
     */
    public static void throwInvalidAttributeValueException(String attribute) { fail("InvalidAttributeValueException", attribute); }
    public static void throwInvalidBooleanValueException(String attribute) { fail("InvalidBooleanValueException", attribute); }
    public static void throwInvalidConnectionException(String attribute, String connection) { fail("InvalidConnectionException", attribute, connection); }
    public static void throwInvalidConnectionVariableException(String connection) { fail("InvalidConnectionVariableException", connection); }
    public static void throwInvalidDateValueException(String attribute) { fail("InvalidDateValueException", attribute); }
    public static void throwInvalidEmailException(String attribute) { fail("InvalidEmailException", attribute); }
    public static void throwInvalidImportanceException(String attribute) { fail("InvalidImportanceException", attribute); }
    public static void throwInvalidNumericValueException(String attribute) { fail("InvalidNumericValueException", attribute); }
    public static void throwInvalidPriorityException(String attribute) { fail("InvalidPriorityException", attribute); }
    public static void throwInvalidProtocolException(String attribute) { fail("InvalidProtocolException", attribute); }
    public static void throwInvalidSensitivityException(String attribute) { fail("InvalidSensitivityException", attribute); }
    public static void throwInvalidStructValueException(String attribute) { fail("InvalidStructValueException", attribute); }
    public static void throwInvalidTaskStatusException(String attribute) { fail("InvalidTaskStatusException", attribute); }
    public static void throwMultipleUIDsInModifyActionException(String tagName) { fail("MultipleUIDsInModifyActionException", tagName); }
    public static void throwNegativeValueException(String attribute) { fail("NegativeValueException", attribute); }
    /**
     * Like every method above, the method name without "throw" is exactly the key suffix passed to
     * fail.
     */
    public static void throwUnknownExchangeHostException(String server) { fail("UnknownExchangeHostException", server); }
}
