package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Ad logs and usage reports (kept in catalogue "ads_logs" and "usage" with the user's id), and the position a user
 * stopped at in a link, kept as the latest view that the links answer returns.
 */
fun Backend.playbackRoutes() {
    fun keep(name: String, c: Call) = (catalogue.getAsJsonArray(name) ?: JsonArray())
        .apply { add(c.json.deepCopy().apply { add("user", c.user?.get("id")) }) }.let { catalogue.add(name, it) }
    route("POST", "ads/log") { c -> keep("ads_logs", c) }
    route("POST", "usage") { c -> keep("usage", c) }
    route("POST", "links/(\\d+)/position") { c ->
        val id = c.groups[0].toInt()
        for (m in array("movies")) for (owner in listOf(m) + m.getAsJsonArray("seasons")
            ?.flatMap { it.asJsonObject.getAsJsonArray("episodes") }?.map { it.asJsonObject }.orEmpty()) {
            if (owner.getAsJsonArray("links")?.any { it.asJsonObject["id"].asInt == id } != true) continue
            val u = c.user ?: return@route null
            val views = u.getAsJsonObject("latest_views") ?: JsonObject().also { u.add("latest_views", it) }
            return@route tree(mapOf("link_id" to id, "episode_id" to (if (owner === m) 0 else owner["id"].asInt),
                "position" to c.json["position"].asInt)).also { views.add(m["id"].asString, it) }
        }
        throw Failure(404, "یافت نشد")
    }
}
