package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun Backend.chatRoutes() {
    fun chat(c: Call): JsonArray {
        val user = c.user ?: throw Failure(401, "ابتدا وارد شوید")
        return user.getAsJsonArray("chat") ?: JsonArray().also { user.add("chat", it) }
    }
    route("GET", "chat") { chat(it) }
    // A request is stored with its reply: the catalogue's titles it names, or that it is queued.
    route("POST", "chat") { c ->
        val text = c.json["text"]?.asString?.trim().orEmpty()
        if (text.isEmpty()) throw Failure(422, "پیام خالی است")
        val messages = chat(c)
        val found = array("movies").map { it["title"].asString }.filter { it.contains(text, true) || text.contains(it, true) }
        val reply = if (found.isEmpty()) "«$text» هنوز در برنامه نیست؛ درخواست شما ثبت شد." else "در برنامه هست: " + found.joinToString("، ")
        JsonObject().apply { addProperty("id", messages.size() + 1); addProperty("text", text); addProperty("reply", reply) }
            .also { messages.add(it) }
    }
}
