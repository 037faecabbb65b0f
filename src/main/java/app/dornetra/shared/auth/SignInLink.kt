/*
 * Accepts a sign-in link only when its scheme-less path equals one fixed value, then reads the
 * email and a six-digit code from the URL fragment.
 */
package app.dornetra.shared.auth

import io.ktor.http.decodeURLQueryComponent

/**
 * The email and code carried in the fragment of a sign-in link.
 */
data class SignInLink(val email: String, val code: String) {
    companion object {
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        /**
         * Returns `null` for a link with the wrong host or path, no fragment,
         * a code that is not six digits, or an email that does not look like one.
         */
        fun parse(url: String): SignInLink? {
            val fragmentAt = url.indexOf('#')
            if (fragmentAt < 0) return null
            val path = url.substring(0, fragmentAt)
                .removePrefix("https://")
                .substringBefore('?')
                .trimEnd('/')
            if (path != CONFIRMATION_PATH) return null

            val params = url.substring(fragmentAt + 1)
                .split('&')
                .mapNotNull { pair ->
                    val at = pair.indexOf('=')
                    // Pairs with no '=' or an empty key are dropped, only values are decoded, and
                    // toMap keeps the last value of a repeated key.
                    if (at <= 0) null else pair.substring(0, at) to pair.substring(at + 1).decodeURLQueryComponent()
                }.toMap()

            val email = params["email"]?.trim() ?: return null
            // Non-digits are dropped before the length check, so "123 456" becomes "123456".
            val code = params["code"]?.filter { it.isDigit() } ?: return null
            if (!looksLikeEmail(email) || code.length != 6) return null
            return SignInLink(email, code)
        }

        fun looksLikeEmail(text: String): Boolean = EMAIL.matches(text)

        private const val CONFIRMATION_PATH = "account.streamhost.example/signin/code"
    }
}
