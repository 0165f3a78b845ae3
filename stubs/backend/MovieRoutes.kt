package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** A movie's or series' details, seasons and links, the user's latest view (kept on the user), ratings and views. */
fun Backend.movieRoutes() {
    fun episodes(m: JsonObject) = m.getAsJsonArray("seasons")?.flatMap { it.asJsonObject.getAsJsonArray("episodes") }
        ?.map { it.asJsonObject }.orEmpty()
    fun links(e: JsonObject) = e.getAsJsonArray("links")?.map { it.asJsonObject }.orEmpty()
    fun rating(m: JsonObject) = m.getAsJsonObject("rates")?.entrySet()?.map { it.value.asDouble }?.average()
    fun latestViews(u: JsonObject) = u.getAsJsonObject("latest_views") ?: JsonObject().also { u.add("latest_views", it) }

    route("GET", "movies/(\\d+)") { c ->
        val m = byId("movies", c.groups[0].toInt())
        summary(m).apply {
            for (k in listOf("description", "trailer", "seasons")) add(k, m[k])
            add("genres", tree(m.getAsJsonArray("genres").ints().map { byId("genres", it) }))
            add("rating", tree(rating(m)))
        }
    }
    // The links of a movie, or of one episode of a series; a series alone has none.
    route("GET", "movies/(\\d+)/links") { c ->
        val m = byId("movies", c.groups[0].toInt())
        val episode = c.query["episode_id"]?.toInt()
        val owner = if (episode == null) m else episodes(m).firstOrNull { it["id"].asInt == episode } ?: throw Failure(404, "یافت نشد")
        val viewed = c.user?.getAsJsonArray("viewed")?.ints().orEmpty()
        mapOf("links" to links(owner).map { l -> l.deepCopy().apply { addProperty("viewed", l["id"].asInt in viewed) } },
            "latest_view" to c.user?.let { latestViews(it)[m["id"].asString] })
    }
    route("POST", "movies/(\\d+)/rate") { c ->
        val m = byId("movies", c.groups[0].toInt())
        val rates = m.getAsJsonObject("rates") ?: JsonObject().also { m.add("rates", it) }
        rates.addProperty(c.token ?: "guest", c.json["rate"].asInt)
        rating(m)
    }
    // A view becomes the user's latest view of that movie or series; views and downloads are counted on the link.
    route("POST", "links/(\\d+)/view") { c ->
        val id = c.groups[0].toInt()
        for (m in array("movies")) for (owner in listOf(m) + episodes(m)) {
            val link = links(owner).firstOrNull { it["id"].asInt == id } ?: continue
            val key = if (c.json["download"]?.asBoolean == true) "downloads" else "views"
            link.addProperty(key, (link[key]?.asInt ?: 0) + 1)
            c.user?.takeIf { key == "views" }?.let { u ->
                latestViews(u).add(m["id"].asString, tree(mapOf("link_id" to id, "episode_id" to (if (owner === m) 0 else owner["id"].asInt), "position" to 0)))
                (u.getAsJsonArray("viewed") ?: JsonArray().also { u.add("viewed", it) }).add(id)
            }
            return@route link[key]
        }
        throw Failure(404, "یافت نشد")
    }
}
