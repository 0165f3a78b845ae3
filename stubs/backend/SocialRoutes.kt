package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** Comments of a movie (catalogue "comments", newest first; sending needs a login) and each user's likes (newest first). */
fun Backend.socialRoutes() {
    val comments = JsonArray().also { catalogue.add("comments", it) }
    val likes = HashMap<Any, MutableList<Int>>()
    fun user(c: Call) = c.user ?: throw Failure(401, "ابتدا وارد حساب شوید")
    fun liked(c: Call) = likes.getOrPut(user(c)["id"]) { mutableListOf() }
    fun of(c: Call) = comments.map { it.asJsonObject }.filter { it["movie_id"].asString == c.groups[0] }

    route("GET", "movies/(\\d+)/comments") { c -> of(c).reversed() }
    route("POST", "movies/(\\d+)/comments") { c ->
        val user = user(c)
        val text = c.json["text"]?.asString?.trim()
        if (text.isNullOrEmpty()) throw Failure(400, "empty")
        JsonObject().apply {
            addProperty("id", comments.size() + 1); addProperty("movie_id", byId("movies", c.groups[0].toInt())["id"].asInt)
            addProperty("username", user["username"]?.asString ?: "کاربر ${user["id"]}"); addProperty("text", text)
            add("reply_to_user", of(c).firstOrNull { it["id"] == c.json["reply_to"] }?.get("username"))
        }.also { comments.add(it) }
    }
    route("GET", "likes") { c ->
        if (c.user == null) return@route emptyList<Any>() to "برای دیدن علاقه‌مندی‌ها وارد حساب شوید"
        val page = c.query["page"]?.toIntOrNull() ?: 1
        liked(c).reversed().drop(page * 3 - 3).take(3).map { summary(byId("movies", it)) }
    }
    route("POST", "likes/(\\d+)") { c -> byId("movies", c.groups[0].toInt())["id"].asInt.let { if (it !in liked(c)) liked(c) += it } }
    route("DELETE", "likes/(\\d+)") { c -> liked(c).remove(c.groups[0].toInt()) }
}
