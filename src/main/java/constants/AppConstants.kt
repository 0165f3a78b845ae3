package constants

object AppConstants {
    const val TAG = "NextMovie"
    const val WEBSITE_LINK = "https://nextmovie.app/"
    const val CHANNEL_LINK = "https://t.me/nextmovie"

    /** The backend's base URL, the app's only way to reach its server; tests and the start point it elsewhere. */
    var API_URL = "http://localhost:8080/api/"
}
