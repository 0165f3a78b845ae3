package backend

import com.google.gson.JsonObject

/** Browsing: search and filters over the catalogue's movies and series, similar items and stars, a page at a time. */
fun Backend.browseRoutes() {
    fun page(c: Call, list: List<JsonObject>): List<JsonObject> {
        val size = c.query["size"]?.toInt() ?: 12
        return list.drop(((c.query["page"]?.toInt() ?: 1) - 1) * size).take(size).map { summary(it) }
    }
    fun ids(m: JsonObject, key: String) = m.getAsJsonArray(key).ints()
    // updated_at is modelled by id: the later entry is the newer.
    route("POST", "search") { c ->
        fun v(k: String) = c.json[k]?.takeUnless { it.isJsonNull }
        val found = array("movies").filter { m ->
            v("title")?.let { m["title"].asString.contains(it.asString, true) } != false &&
                v("type")?.let { m["type"].asString == it.asString } != false &&
                v("genre_id")?.let { it.asInt in ids(m, "genres") } != false &&
                v("country_id")?.let { it.asInt in ids(m, "countries") } != false
        }
        val by = v("order_by")?.asString ?: "updated_at"
        val sort: Comparator<JsonObject> = if (by == "title") compareBy { it["title"].asString }
            else compareBy { it[if (by == "updated_at") "id" else by].asDouble }
        page(c, found.sortedWith(if (v("order")?.asString == "asc") sort else sort.reversed()))
    }
    route("GET", "movies/(\\d+)/similar") { c ->
        val genres = ids(byId("movies", c.groups[0].toInt()), "genres")
        page(c, array("movies").filter { it["id"].asString != c.groups[0] && ids(it, "genres").any { g -> g in genres } })
    }
    route("GET", "stars") { c ->
        array("stars").filter { s -> c.query["name"]?.let { s["name"].asString.contains(it, true) } != false }
    }
}
