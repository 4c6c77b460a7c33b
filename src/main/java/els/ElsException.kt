/*
 * Declares the kinds of error that ELS calls report, and an exception that carries one of them
 * with a message.
 */
package els

enum class ElsErrorCode {
    /** A bad host, app secret or app key in the connection config. */
    INVALID_ARGUMENT,
    /** The connection is not open. */
    CONNECTION_ERROR,
    /** The server sent no reply to a request. */
    NO_RESPONSE
}

class ElsException(val errorCode: ElsErrorCode, message: String) : Exception(message)
