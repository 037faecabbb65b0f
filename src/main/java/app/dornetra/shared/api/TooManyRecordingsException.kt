package app.dornetra.shared.api

/** Too many concurrent recordings. [max] is the cap. */
class TooManyRecordingsException(val max: Int, message: String) : Exception(message)
