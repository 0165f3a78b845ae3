package backend

import com.google.gson.JsonObject

fun Backend.homeRoutes() {
    route("GET", "home") {
        val s = catalogue.getAsJsonObject("settings")
        val groups = array("groups").map { g ->
            mapOf("id" to g["id"], "name" to g["name"], "items" to g.getAsJsonArray("movies").ints().map { summary(byId("movies", it)) })
        }
        mapOf(
            "slides" to mapOf("pass" to s["pass"], "genres" to catalogue["genres"], "countries" to catalogue["countries"],
                "stars" to catalogue["stars"], "movies" to groups),
            "banners" to catalogue["banners"], "downloads" to s["downloads"], "ads" to s["ads"], "close_app" to s["close_app"],
        )
    }
    // The client's version against the latest and the oldest still supported: force, optional or latest.
    route("GET", "version") { c ->
        val v = catalogue.getAsJsonObject("version")
        val client = c.query["version"] ?: return@route mapOf("type" to "nothing") to null
        fun older(a: String, b: String) = a.split(".").map { it.toIntOrNull() ?: 0 }.zip(b.split(".").map { it.toIntOrNull() ?: 0 })
            .firstOrNull { it.first != it.second }?.let { it.first < it.second } ?: false
        val type = when {
            older(client, v["min_version"].asString) -> "force"
            older(client, v["latest_version"].asString) -> "optional"
            else -> "latest"
        }
        mapOf("type" to type, "latest_version" to v["latest_version"], "update_link" to v["update_link"]) to
            (if (type == "latest") null else "تغییرات نسخه ${v["latest_version"].asString}")
    }
    route("GET", "me") { c -> c.user?.let { account(it) } ?: mapOf("role" to "guest") }
}

/** A user as the app sees it: everything but the secrets the server keeps. */
fun account(user: JsonObject) = user.deepCopy().apply { remove("token"); remove("otp") }
