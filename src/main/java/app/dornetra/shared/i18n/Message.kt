/*
 * Lists user-facing texts for failures, validation, prompts and confirmations, each constant
 * carrying the English used when no translation is found. Messages.text hands the constant and its
 * arguments to the client's translator, and otherwise fills in the English itself. Placeholders
 * are positional, written %1$s in the source with the dollar sign escaped. Entries without a
 * placeholder ignore any arguments passed in the English fallback.
 */
package app.dornetra.shared.i18n

/**
 * What the user is told when something does not work.
 *
 * A client translates one of these rather than writing English at its call
 * site. [english] is what an untranslated language falls back to.
 */
enum class Message(val english: String) {
    /**
     * None of the guide messages takes an argument, so without a translator they render exactly as
     * written.
     */
    GUIDE_NEEDS_PLAYLIST("Add a playlist to see its guide."),
    GUIDE_NONE_LISTED("Your playlist's channels don't list a guide."),
    GUIDE_EMPTY("Your provider's guide is empty right now."),
    GUIDE_FAILED("Your provider's guide couldn't be loaded. Channels still play."),

    PROVIDER_UNREACHABLE("Couldn't reach your provider. Check your connection and try again."),

    /**
     * GAMES_LOAD_TITLE and GAMES_LOAD_CHECK share their opening words but stay distinct constants.
     * The translator receives the constant itself, so each one can be translated on its own.
     */
    GAMES_LOAD_TITLE("Couldn't load your games"),
    CHECK_SERVER("Something went wrong. Check the server address."),

    CHECK_LINK_TITLE("Check the link"),

    /** Validation of a URL the user typed. */
    PLAYLIST_LINK_SCHEME("The playlist link should start with http:// or https://."),
    CHECK_PLAYLIST_LINK("Something went wrong. Check the playlist link."),
    CHECK_GUIDE_LINK_TITLE("Check the guide link"),
    GUIDE_LINK_SCHEME("The guide link should start with http:// or https://, or leave it empty to use your provider's guide."),
    PROVIDER_SLOW_TITLE("Your provider is slow to answer"),
    PROVIDER_SLOW("Your channel list didn't finish downloading. Press Try again in a moment, and check with your provider if it keeps happening."),
    PLAYLIST_NOT_WORKING("Your playlist isn't working right now."),

    /** Account, onboarding and profile errors. */
    DELETE_FAILED("Couldn't delete your account. Please try again."),

    DORNETRA_UNREACHABLE("Couldn't reach Dornetra. Check your connection and try again."),
    CODES_DIDNT_MATCH("The codes didn't match. Choose a code again."),
    CODE_WRONG("That code isn't right. Try again."),
    GAMES_LOAD_FAILED("Couldn't load the games. Check your connection and try again."),

    UNFOLLOW_FAILED("Could not unfollow. Try again"),

    PLAY_UNREACHABLE("Couldn't reach Google Play. Check your connection and try again."),
    NO_PURCHASE("No Pro purchase found for this Google account."),
    PURCHASE_PENDING("Your purchase went through. Pro can take a few minutes to turn on; it will appear here by itself."),
    PLAN_UNCONFIRMED("Couldn't confirm your plan just now. Trying again."),
    ENTER_EMAIL("Enter your email address."),
    /**
     * The 6 digits here, the 4 in PIN_DIGITS and the 3 to 20 in CHAT_NAME_RULES are literal text,
     * tied to no value in this code.
     */
    ENTER_DIGITS("Enter the 6 digits from the email."),

    /** Chat name claims. */
    CHAT_NAME_TAKEN("That chat name is taken. Try another one."),
    CHAT_NAME_RESERVED("That name is kept for Dornetra. Try another one."),
    CHAT_NAME_RULES("3 to 20 characters: lowercase letters, numbers, _ and ."),
    ENTER_NAME("Enter a name."),
    PICK_CHAT_NAME("Pick a chat name."),
    SAVE_FAILED("Couldn't save. Try again."),
    WRONG_PIN("Wrong PIN. Try again."),
    SWITCH_FAILED("Couldn't switch. Try again."),
    PIN_DIGITS("A PIN is 4 digits."),
    PROFILE_REMOVE_FAILED("Couldn't remove the profile. Try again."),

    MULTIVIEW_PRO("Watching several games at once is part of Pro."),
    STOP_STREAM_FAILED("Couldn't stop that stream. Try again."),
    SIGN_IN_FAILED("Sign-in didn't work. Try again."),

    GAMES_LOAD_CHECK("Couldn't load your games. Check your connection and try again."),

    /** %1 what is needed, %2 what is free. */
    NO_ROOM("There isn't room on this device: it needs about %1\$s and has %2\$s free."),
    /**
     * Takes one argument, printed after "HTTP"; M3U_GONE below has 404 written into its text and
     * takes no argument.
     */
    M3U_REFUSED("Your provider refused this playlist link (HTTP %1\$s). The link may have expired: get a fresh one from your provider and enter it under Change playlist."),
    M3U_GONE("Nothing answers at this playlist link any more (HTTP 404). Ask your provider for the current link, then enter it under Change playlist."),
    PROVIDER_SERVER_PROBLEM("Your provider's server is having problems (HTTP %1\$s). Try again in a few minutes."),

    NOT_M3U("This link doesn't lead to an M3U playlist. Check it with your provider; it usually ends in .m3u, .m3u8 or contains type=m3u."),
    M3U_VOD_ONLY("This playlist only has movies and series. Dornetra plays live channels; ask your provider for a link with live TV."),
    M3U_EMPTY("This playlist has no channels in it. Check the link with your provider."),
    CHANNELS_LOAD_TITLE("Couldn't load your channels"),

    /** The Xtream refusals. */
    LOGIN_REJECTED("Your provider no longer accepts this username and password. Check them with your provider, then update them under Change playlist."),
    /**
     * The argument is placed after "account is", so it reads as a state word; XTREAM_NOT_ACTIVE
     * has the same shape.
     */
    ACCOUNT_NOT_ACTIVE("Your provider account is %1\$s. Renew it with your provider, or add another playlist under Change playlist."),
    CHANNELS_REFUSED("Your provider accepted your login but wouldn't send its channel list (HTTP %1\$s). This is usually a passing problem on the provider's side: try again in a few minutes, and ask your provider if it keeps happening."),
    CHANNELS_UNREADABLE("Your provider accepted your login but sent a channel list the app can't read. Try again in a few minutes."),
    /**
     * The argument is appended as a trailing sentence; called with none, the English fallback
     * keeps the literal %1$s.
     */
    CHANNELS_MISSING("Your provider accepted your login, but the channel list didn't come through. %1\$s"),

    SERVER_MOVED("Your provider's server no longer answers at this address, over http or https (HTTP 404). Providers sometimes move to a new address: ask yours for the current one, then enter it under Change playlist."),
    NOT_A_PROVIDER("The server at this address doesn't answer like a playlist provider. Check the address under Change playlist."),
    PROVIDER_NOT_REACHED("Could not reach your provider."),

    XTREAM_INVALID_LOGIN("The provider rejected the username or password"),
    XTREAM_NOT_ACTIVE("The provider account is %1\$s"),
    XTREAM_404("Nothing at this address answers as a playlist provider (HTTP 404). Check the address with your provider; it may have moved."),
    XTREAM_HTTP("The provider answered HTTP %1\$s"),
    /**
     * Takes one argument, placed after the colon; XTREAM_HTTP and FOLLOW_FAILED likewise take
     * exactly one.
     */
    XTREAM_MALFORMED("The provider sent an unexpected response: %1\$s"),
    FOLLOWS_LOAD_FAILED("Could not load your follows"),
    FOLLOW_FAILED("Could not follow %1\$s"),
    /**
     * Means the same as UNFOLLOW_FAILED with different wording and punctuation, and is held as its
     * own constant.
     */
    UNFOLLOW_FAILED_SHORT("Could not unfollow"),

    /**
     * The count arrives as an argument and is printed with toString, so the English fallback
     * chooses no plural form.
     */
    TOO_MANY_RECORDINGS("This device already records %1\$s games at once."),
    ACCOUNT_OWNER("The account owner"),

    OTP_INVALID("That code isn't right. Check the email and try again."),
    OTP_EXPIRED("That code has expired. Send a new one."),
    OTP_TOO_MANY("Too many tries. Wait a minute, then send a new code."),
    EMAIL_INVALID("That doesn't look like an email address."),

    PASSKEY_FAILED("That passkey didn't work. Try again or use an email code."),
    PASSKEY_TIMEOUT("The passkey check timed out. Try again."),

    /** The network. */
    NET_HOST_NOT_FOUND("The server address wasn't found. Check it for typos; your network may also be blocking it."),
    NET_REFUSED("The server refused the connection. Check the port after the address (for example :8080)."),
    NET_TIMEOUT("The server didn't answer in time. Check the address and port, or try another network."),
    NET_TLS("The secure connection failed. Check the server address."),
    NET_CLOSED("The server closed the connection without answering. The provider may be blocking this app or network."),
    NET_OTHER("Could not reach the provider. Check the server address and your connection."),

    LEAD_AT_START("At the start"),

    /**
     * Formatted through %1$s, so a number argument prints through toString in the English
     * fallback.
     */
    LEAD_MIN_BEFORE("%1\$s min before"),

    REMINDER_REMOVED("Reminder removed"),

    /** The confirmation names the lead. */
    REMINDER_SET_AT_START("We'll remind you at the start \u00b7 %1\$s"),
    REMINDER_SET_BEFORE("We'll remind you %1\$s min before \u00b7 %2\$s"),

    /** %1 the channel name. */
    REMINDER_CHANNEL_GONE("%1\$s isn't in your playlist any more"),

    /**
     * Like every constant, it reaches the user through Messages.text, which passes the translator
     * the constant itself and falls back to this English.
     */
    MY_GROUP("My group")
}
