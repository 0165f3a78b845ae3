package backend

import com.google.gson.JsonObject

/** Details, links with the user's latest views (kept on the user), ratings, views. */
fun Backend.movieRoutes() {
    fun movie(c: Call) = byId("movies", c.groups[0].toInt())
    fun episodes(m: JsonObject) = m.getAsJsonArray("seasons")?.flatMap { it.asJsonObject.getAsJsonArray("episodes") }.orEmpty()
        .map { it.asJsonObject }
    fun links(o: JsonObject) = o.getAsJsonArray("links")?.map { it.asJsonObject }.orEmpty()
    fun JsonObject.obj(k: String) = getAsJsonObject(k) ?: JsonObject().also { add(k, it) }

    route("GET", "movies/(\\d+)") { c ->
        val m = movie(c)
        summary(m).apply {
            for (k in listOf("description", "trailer", "seasons")) add(k, m[k])
            add("genres", tree(m.getAsJsonArray("genres").ints().map { byId("genres", it) }))
        }
    }
    route("GET", "movies/(\\d+)/links") { c ->
        val m = movie(c)
        val owner = c.query["episode_id"]?.let { e -> episodes(m).first { it["id"].asString == e } } ?: m
        mapOf("links" to links(owner), "latest_view" to c.user?.obj("latest_views")?.get(m["id"].asString))
    }
    route("POST", "movies/(\\d+)/rate") { c ->
        val rates = movie(c).obj("rates")
        rates.addProperty(c.token ?: "guest", c.json["rate"].asInt)
        rates.entrySet().map { it.value.asDouble }.average()
    }
    route("POST", "links/(\\d+)/view") { c ->
        val id = c.groups[0].toInt()
        for (m in array("movies")) for (o in listOf(m) + episodes(m)) {
            val link = links(o).firstOrNull { it["id"].asInt == id } ?: continue
            val key = if (c.json["download"].asBoolean) "downloads" else "views"
            link.addProperty(key, (link[key]?.asInt ?: 0) + 1)
            val view = mapOf("link_id" to id, "episode_id" to if (o === m) 0 else o["id"].asInt, "position" to 0)
            if (key == "views") c.user?.obj("latest_views")?.add(m["id"].asString, tree(view))
            return@route link[key]
        }
        throw Failure(404, "یافت نشد")
    }
}
