package backend

/** Login by a one-time code (put in outbox, not sent), profile, tickets, plans; a purchase stays unpaid. */
fun Backend.accountRoutes() {
    val codes = HashMap<String, String>()
    val tickets = HashMap<String, MutableList<Map<String, Any>>>()
    fun Call.me() = user ?: throw Failure(401, "ابتدا وارد حساب شوید!")
    fun registered(mobile: String) = users[mobile]?.has("username") == true
    fun Call.string(key: String) = json[key]?.takeUnless { it.isJsonNull }?.asString

    route("POST", "auth/otp") { c ->
        val mobile = c.string("mobile") ?: ""
        if (!mobile.matches(Regex("09\\d{9}"))) throw Failure(400, "شماره موبایل معتبر نیست")
        val code = (100000..999999).random().toString()
        codes[mobile] = code
        outbox += mobile to code
        mapOf("registered" to registered(mobile), "resend" to 60)
    }
    route("POST", "auth/confirm") { c ->
        val mobile = c.string("mobile") ?: ""
        if (c.string("otp").isNullOrEmpty() || codes[mobile] != c.string("otp")) throw Failure(400, "کد فعال‌سازی اشتباه است")
        codes.remove(mobile)
        val user = users[mobile] ?: newUser(mobile).apply { addProperty("created", System.currentTimeMillis()) }
        mapOf("registered" to registered(mobile), "token" to user["token"])
    }
    route("POST", "auth/name") { c -> account(c.me().apply { if (!has("username")) addProperty("username", "user${get("id")}") }) }
    route("GET", "profile") { c ->
        val now = System.currentTimeMillis()
        account(c.me()).apply { addProperty("age", (now - (get("created")?.asLong ?: now)) / 86_400_000) }
    }
    route("POST", "profile") { c ->
        val u = c.me()
        val name = c.string("username") ?: ""
        if (!name.matches(Regex("[a-zA-Z][a-zA-Z0-9_]{1,30}[a-zA-Z0-9]"))) throw Failure(400, "نام کاربری معتبر نیست")
        for (k in listOf("fullName", "username", "bio")) u.addProperty(k, c.string(k))
        account(u) to "پروفایل ذخیره شد"
    }
    route("POST", "profile/avatar") { c ->
        account(c.me().apply { addProperty("avatar", c.string("avatar")) })
    }
    // A welcome in an account's first week (age in days), and a reminder while it has no subscription.
    route("GET", "reminders") { c ->
        val u = c.me()
        listOfNotNull("به نکست مووی خوش آمدید".takeIf { (c.query["age"]?.toIntOrNull() ?: 0) < 7 },
            "با خرید اشتراک، همه فیلم‌ها را ببینید".takeIf { u["sub"]?.isJsonNull != false })
    }
    route("GET", "tickets") { c ->
        (tickets[c.me()["mobile"].asString] ?: listOf()).asReversed().drop(c.query["offset"]?.toIntOrNull() ?: 0).take(20)
    }
    route("POST", "tickets") { c ->
        val list = tickets.getOrPut(c.me()["mobile"].asString) { mutableListOf() }
        val text = c.string("text")?.trim() ?: ""
        if (text.isEmpty()) throw Failure(400, "متن تیکت خالی است")
        mapOf("id" to tickets.values.sumOf { it.size } + 1, "text" to text, "status" to "در انتظار پاسخ").also { list += it } to
            "تیکت ثبت شد"
    }
    route("GET", "plans") { catalogue["plans"] }
    route("POST", "purchase") { c ->
        c.me()
        val plan = array("plans").firstOrNull { it["id"].asInt == c.json["plan_id"]?.asInt } ?: throw Failure(404, "طرح یافت نشد")
        mapOf("plan" to plan, "paid" to false) to "پرداخت انجام نشد: درگاه پرداخت در دسترس نیست"
    }
}
