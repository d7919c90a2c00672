package net.zenmelor.core.net

/** Why an API call failed; [userMessage] is what the screens show. */
sealed class ApiError {
    abstract val userMessage: String

    /** 422: the server refused the input, with its messages by field. */
    data class Validation(val message: String?, val errors: Map<String, List<String>>) : ApiError() {
        override val userMessage: String
            get() = message ?: errors.values.firstNotNullOfOrNull { it.firstOrNull() } ?: "Please check your details."

        /** The first message for [field], or null when the server named none. */
        fun fieldError(field: String): String? = errors[field]?.firstOrNull()
    }

    /** 401: the token is unknown, so the stay it opened is gone. */
    data class Unauthorized(val message: String?) : ApiError() {
        override val userMessage: String get() = message ?: "This stay is no longer available."
    }

    /** Any other status, with the server's message. */
    data class Server(val status: Int, val message: String?) : ApiError() {
        override val userMessage: String get() = message ?: "Something went wrong ($status). Please try again."
    }

    /** The server could not be reached. */
    data object Network : ApiError() {
        override val userMessage: String get() = "Can't reach the hotel. Check your connection and try again."
    }
}

class ApiException(val error: ApiError) : Exception(error.userMessage)
