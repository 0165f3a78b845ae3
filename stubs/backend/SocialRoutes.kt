package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Comments of a movie (kept in catalogue "comments", newest first; sending needs a login) and each user's likes
 * (newest first, PAGE a page).
 */
fun Backend.socialRoutes() {
    val comments = JsonArray().also { catalogue.add("comments", it) }
    val likes = HashMap<Int, MutableList<Int>>()
    fun me(c: Call) = c.user ?: throw Failure(401, "ابتدا وارد حساب شوید")
    fun liked(c: Call) = likes.getOrPut(me(c)["id"].asInt) { mutableListOf() }
    fun movie(c: Call) = byId("movies", c.groups[0].toInt())["id"].asInt

    route("GET", "movies/(\\d+)/comments") { c ->
        val id = movie(c)
        comments.map { it.asJsonObject }.filter { it["movie_id"].asInt == id }.reversed()
    }
    route("POST", "movies/(\\d+)/comments") { c ->
        val user = me(c)
        val id = movie(c)
        val text = c.json["text"]?.asString?.trim().orEmpty()
        if (text.isEmpty()) throw Failure(400, "متن نظر خالی است")
        val to = c.json["reply_to"]?.asInt?.let { r ->
            comments.map { it.asJsonObject }.firstOrNull { it["id"].asInt == r && it["movie_id"].asInt == id }
                ?: throw Failure(404, "نظر یافت نشد")
        }
        JsonObject().apply {
            addProperty("id", comments.size() + 1); addProperty("movie_id", id); addProperty("text", text)
            addProperty("username", user["username"]?.asString ?: "کاربر ${user["id"]}")
            add("reply_to_user", to?.get("username"))
        }.also { comments.add(it) }
    }
    route("GET", "likes") { c ->
        if (c.user == null) return@route emptyList<Any>() to "برای دیدن علاقه‌مندی‌ها وارد حساب شوید"
        val page = c.query["page"]?.toIntOrNull() ?: 1
        liked(c).reversed().drop((page - 1) * PAGE).take(PAGE).map { summary(byId("movies", it)) }
    }
    route("POST", "likes/(\\d+)") { c -> movie(c).let { if (it !in liked(c)) liked(c) += it }; null }
    route("DELETE", "likes/(\\d+)") { c -> liked(c).remove(c.groups[0].toInt()); null }
}

private const val PAGE = 3
