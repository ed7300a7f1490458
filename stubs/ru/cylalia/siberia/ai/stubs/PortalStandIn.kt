// A stand-in for the organisation's portal (it cannot be had here): a small HTTP server on 127.0.0.1
// that answers the endpoints of the app's SvoApiService, doing their work in memory. Its `devPin`
// replies stand in for the SMS gateway, its `ai/chat` for the organisation's AI agent.
package ru.cylalia.siberia.ai.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** An account: one phone may hold one per cabinet kind. */
class User(
    val id: String, val phone: String, var pin: String, val userType: String, val cabinetKind: String,
    var verificationStatus: String, val profile: MutableMap<String, Any?> = LinkedHashMap(),
) {
    /** The questionnaire's files by apiKey ("profilePhoto" is the profile photo). */
    val files: MutableMap<String, Part> = ConcurrentHashMap()
    fun dto() = mapOf("id" to id, "phone" to phone, "userType" to userType, "cabinetKind" to cabinetKind,
        "verificationStatus" to verificationStatus, "profile" to profile)
}

/** An appeal; fields are its form parts (type, contactName, contactPhone, description, …). */
class Appeal(val id: String, val user: User, val ticketNumber: String, val fields: Map<String, String>, var status: String = "new", val createdAt: String = now())

class Note(val id: String, val user: User, val eventType: String, val title: String, val body: String, var unread: Boolean = true, val createdAt: String = now())

private class Fail(val code: Int, val detail: String) : Exception(detail)

private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
private fun fail(detail: String, code: Int = 400): Nothing = throw Fail(code, detail)

private val LABELS = mapOf("fighter" to "Кабинет участника СВО", "relative" to "Кабинет родственника", "supporter" to "Кабинет сторонника")

class PortalStandIn(val port: Int) {
    // The state, open to tests.
    val users = CopyOnWriteArrayList<User>()
    /** Bearer token -> its account. */
    val tokens = ConcurrentHashMap<String, User>()
    val applications = CopyOnWriteArrayList<Appeal>()
    val notifications = CopyOnWriteArrayList<Note>()
    /** Registered push token -> the caller's phone ("" without a session). */
    val devices = ConcurrentHashMap<String, String>()
    val csrfTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** The last code (registration, recovery or signing) sent to each phone. */
    val lastCodes = ConcurrentHashMap<String, String>()
    /** The last request's headers, names case-insensitive. */
    @Volatile var lastHeaders: Map<String, String> = emptyMap()
    /** "METHOD path" of every request, in order. */
    val requests = CopyOnWriteArrayList<String>()

    private val smsCodes = HashMap<String, String>()
    private val verifiedPhones = HashSet<String>()
    private val recoveryCodes = HashMap<String, String>()
    private val recoveredPhones = HashSet<String>()
    private val signCodes = HashMap<String, String>() // account id -> signing code
    private var seq = 0
    private val random = SecureRandom()
    // No HTML escaping: the app reads "detail" from the raw body.
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null

    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply { createContext("/") { handle(it) }; start() }
    }

    fun stop() { server?.stop(0); server = null }

    fun lastCode(phone: String): String? = lastCodes[phone]

    /** Seeds an account and returns a bearer token of it. */
    @Synchronized
    fun addUser(phone: String, pin: String, userType: String, cabinetKind: String, verificationStatus: String = "verified", profile: Map<String, Any?> = emptyMap()): String =
        newToken(account(phone, pin, userType, cabinetKind, verificationStatus).also { it.profile.putAll(profile) })

    @Synchronized
    fun addNotification(phone: String, eventType: String, title: String, body: String) = accounts(phone).forEach { notify(it, eventType, title, body) }

    /** The operator's command: marks the phone's account(s) verified and tells them so; returns how many. */
    @Synchronized
    fun verify(phone: String, cabinetKind: String? = null): Int =
        accounts(phone).filter { cabinetKind == null || it.cabinetKind == cabinetKind }.onEach {
            it.verificationStatus = "verified"
            notify(it, "membership_verified", "Регистрация подтверждена", "Администратор утвердил анкету. Кабинет доступен — войдите по PIN.")
        }.size

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.path.trimStart('/')
        lastHeaders = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER).apply { ex.requestHeaders.forEach { (k, v) -> put(k, v.joinToString(",")) } }
        requests += "$method $path"
        var code = 200
        val out: Any? = try {
            // Every change through the API needs a token this portal issued.
            if (method != "GET" && path.startsWith("api/") && ex.requestHeaders.getFirst("X-CSRF-Token").orEmpty() !in csrfTokens) {
                fail("CSRF token missing or invalid", 403)
            }
            route(ex, method, path, ex.requestBody.readBytes())
        } catch (f: Fail) {
            code = f.code; mapOf("detail" to f.detail)
        } catch (e: Exception) {
            e.printStackTrace(); code = 500; mapOf("detail" to e.toString())
        }
        val bytes = if (out is Part) out.bytes else gson.toJson(out).toByteArray()
        ex.responseHeaders.add("Content-Type", if (out is Part) out.type ?: "application/octet-stream" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, method: String, path: String, raw: ByteArray): Any? {
        val json by lazy { runCatching { gson.fromJson(String(raw, Charsets.UTF_8), JsonObject::class.java) }.getOrNull() ?: JsonObject() }
        fun str(key: String) = json.get(key)?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
        val parts by lazy { parseMultipart(ex.requestHeaders.getFirst("Content-Type"), raw) }
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val me by lazy { bearer?.let { tokens[it] } ?: fail("Требуется авторизация", 401) }
        val phone by lazy { str("phone").ifEmpty { fail("Укажите номер телефона") } }
        val ok = mapOf("ok" to true)
        return when ("$method $path") {
            "GET api/health" -> ok
            "GET api/security/csrf" -> mapOf("ok" to true, "csrfToken" to UUID.randomUUID().toString().also { csrfTokens += it })
            "POST api/auth/send-pin" -> mapOf("ok" to true, "devPin" to code(phone, 4).also { smsCodes[phone] = it }, "message" to "Код отправлен")
            "POST api/auth/verify-pin" -> {
                if (smsCodes[phone] != str("pin")) fail("Неверный код из SMS")
                smsCodes -= phone; verifiedPhones += phone; ok
            }
            "POST api/auth/set-pin" -> {
                if (phone !in verifiedPhones) fail("Сначала подтвердите номер кодом из SMS")
                val pin = newPin(str("pin"))
                val kind = str("cabinetKind").ifEmpty { str("userType") }.ifEmpty { fail("Не указан тип кабинета") }
                val u = accounts(phone).find { it.cabinetKind == kind }?.also { it.pin = pin }
                    ?: account(phone, pin, str("userType").ifEmpty { kind }, kind, "new")
                verifiedPhones -= phone
                session(u)
            }
            "POST api/auth/login" -> {
                val matched = accounts(phone).ifEmpty { fail("Номер не зарегистрирован") }.filter { it.pin == str("pin") }.ifEmpty { fail("Неверный PIN") }
                pick(matched, str("cabinetKind"))?.let { session(it) } ?: choice(matched)
            }
            "POST api/auth/recovery/send-code" -> {
                accounts(phone).ifEmpty { fail("Номер не зарегистрирован") }
                mapOf("ok" to true, "devPin" to code(phone, 4).also { recoveryCodes[phone] = it }, "message" to "Код отправлен")
            }
            "POST api/auth/recovery/verify-code" -> {
                if (recoveryCodes[phone] != str("pin")) fail("Неверный код из SMS")
                recoveryCodes -= phone; recoveredPhones += phone
                val all = accounts(phone)
                mapOf("ok" to true, "phone" to phone, "verified" to true, "needCabinetChoice" to (all.size > 1),
                    "cabinets" to (if (all.size > 1) all.map(::cabinet) else emptyList()), "cabinetKind" to all.singleOrNull()?.cabinetKind)
            }
            "POST api/auth/recovery/reset-pin" -> {
                if (phone !in recoveredPhones) fail("Сначала подтвердите номер кодом из SMS")
                val pin = newPin(str("pin"))
                val all = accounts(phone)
                val u = pick(all, str("cabinetKind")) ?: return choice(all)
                u.pin = pin; recoveredPhones -= phone
                session(u)
            }
            "GET api/auth/me" -> mapOf("ok" to true, "user" to me.dto(), "cabinetLocked" to (me.verificationStatus != "verified"))
            "POST api/auth/logout" -> { bearer?.let { tokens -= it }; ok }
            "POST api/membership/complete", "POST api/help-cabinet/complete" -> complete(me, parts)
            "POST api/membership/sign/send-code" -> {
                if (json.get("phoneOwnershipConfirmed")?.asBoolean == false) fail("Подтвердите, что номер принадлежит вам")
                mapOf("ok" to true, "devPin" to code(me.phone, 6).also { signCodes[me.id] = it })
            }
            "POST api/membership/sign/complete" -> {
                val sent = parts.find { it.name == "code" }?.text?.trim()
                if (sent == null || sent != signCodes[me.id]) fail("Неверный код подписи")
                signCodes -= me.id; me.profile["signed"] = true
                mapOf("ok" to true, "user" to me.dto())
            }
            "GET api/membership/profile-photo" -> me.files["profilePhoto"] ?: fail("Фото не найдено", 404)
            "POST api/suggest" -> {
                val q = str("query")
                val found = ADDRESSES.filter { q.isNotEmpty() && it.contains(q, ignoreCase = true) }.take(json.get("count")?.asInt ?: 7)
                mapOf("ok" to true, "suggestions" to found.map { mapOf("value" to it, "unrestricted_value" to "Красноярский край, $it") })
            }
            "POST api/applications" -> appeal(me, parts)
            "GET api/applications/mine" -> mapOf("ok" to true, "cabinetLocked" to (me.verificationStatus != "verified"),
                "items" to applications.filter { it.user == me }.reversed().map {
                    mapOf("id" to it.id, "ticketNumber" to it.ticketNumber, "type" to it.fields["type"], "status" to it.status,
                        "description" to it.fields["description"], "createdAt" to it.createdAt)
                })
            "POST api/member/devices/register" -> { devices[str("fcmToken").ifEmpty { fail("Нет токена устройства") }] = bearer?.let { tokens[it] }?.phone.orEmpty(); ok }
            "GET api/member/notifications" -> {
                val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val mine = notifications.filter { it.user == me }.reversed()
                mapOf("ok" to true, "unreadCount" to mine.count { it.unread },
                    "items" to mine.filter { q["unreadOnly"] != "true" || it.unread }.take(q["limit"]?.toIntOrNull() ?: 80).map {
                        mapOf("id" to it.id, "eventType" to it.eventType, "title" to it.title, "body" to it.body, "createdAt" to it.createdAt, "unread" to it.unread)
                    })
            }
            "GET api/member/notifications/unread-count" -> mapOf("ok" to true, "count" to notifications.count { it.user == me && it.unread })
            "POST api/member/notifications/read-all" -> { notifications.filter { it.user == me }.forEach { it.unread = false }; ok }
            "POST api/ai/chat" -> {
                val msg = str("message").ifEmpty { fail("Введите сообщение") }
                val n = json.get("history")?.takeIf { it.isJsonArray }?.asJsonArray?.size() ?: 0
                mapOf("ok" to true, "agentName" to "Агент «Сибирь ИИ»", "reply" to "Вы спросили: «$msg». " +
                    (if (n == 0) "Это начало нашего разговора." else "Предыдущих сообщений в разговоре: $n.") +
                    " Я заменяю ИИ-агента организации на этом стенде: за подробным ответом оставьте обращение в кабинете.")
            }
            // For a person running the stand-in by hand (no CSRF outside api/).
            "POST operator/verify" -> mapOf("ok" to true, "verified" to (verify(phone, str("cabinetKind").ifEmpty { null }).takeIf { it > 0 }
                ?: fail("Номер не зарегистрирован")))
            else -> {
                val id = Regex("PATCH api/member/notifications/([^/]+)/read").matchEntire("$method $path")?.groupValues?.get(1) ?: fail("Не найдено", 404)
                (notifications.find { it.user == me && it.id == id } ?: fail("Уведомление не найдено", 404)).unread = false
                ok
            }
        }
    }

    /** The questionnaire: form fields become profile answers, file parts the account's files. */
    private fun complete(u: User, parts: List<Part>): Any {
        if (parts.none { it.name == "fullName" && it.fileName == null && it.text.isNotBlank() } && u.profile["fullName"] == null) fail("Укажите Ф.И.О.")
        parts.forEach { if (it.fileName != null) u.files[it.name] = it else u.profile[it.name] = it.text }
        if ("profilePhoto" in u.files) u.profile["photoStored"] = true
        val ticket = u.profile.getOrPut("anketaTicket") { "%s-%06d".format(if (u.cabinetKind == "relative") "REL" else "MEM", ++seq) }
        // A supporter's cabinet opens at once; the others wait for the operator.
        val supporter = u.cabinetKind == "supporter"
        if (u.verificationStatus != "verified") u.verificationStatus = if (supporter) "verified" else "review"
        notify(u, "anketa_received", "Анкета получена",
            if (supporter) "Анкета $ticket сохранена, кабинет открыт." else "Анкета $ticket принята и передана на проверку.")
        return mapOf("ok" to true, "user" to u.dto())
    }

    private fun appeal(u: User, parts: List<Part>): Any {
        val f = parts.filter { it.fileName == null }.associate { it.name to it.text.trim() }
        if (f["description"].isNullOrBlank()) fail("Опишите ваш вопрос")
        val a = Appeal("a${++seq}", u, "APP-%06d".format(seq), f).also { applications += it }
        notify(u, "application_received", "Обращение получено", "Обращение ${a.ticketNumber} зарегистрировано, ответ придёт в кабинет.")
        return mapOf("ok" to true, "ticketNumber" to a.ticketNumber, "applicationId" to a.id)
    }

    private fun accounts(phone: String) = users.filter { it.phone == phone }
    private fun account(phone: String, pin: String, userType: String, kind: String, status: String) =
        User("u${++seq}", phone, pin, userType, kind, status).also { users += it }
    private fun newToken(u: User) = UUID.randomUUID().toString().also { tokens[it] = u }
    private fun session(u: User) = mapOf("ok" to true, "token" to newToken(u), "user" to u.dto())
    private fun newPin(p: String) = p.takeIf { it.matches(Regex("\\d{4}")) } ?: fail("PIN должен состоять из 4 цифр")
    private fun code(phone: String, digits: Int) = (1..digits).joinToString("") { random.nextInt(10).toString() }.also { lastCodes[phone] = it }
    private fun notify(u: User, type: String, title: String, body: String) { notifications += Note("n${++seq}", u, type, title, body) }

    /** The one account of the named kind, or null when several remain (the caller asks to choose). */
    private fun pick(list: List<User>, kind: String): User? =
        list.filter { kind.isEmpty() || it.cabinetKind == kind }.ifEmpty { fail("Кабинет не найден") }.singleOrNull()
    private fun choice(list: List<User>) = mapOf("ok" to true, "needCabinetChoice" to true,
        "cabinets" to list.map(::cabinet))
    private fun cabinet(u: User) = mapOf("cabinetKind" to u.cabinetKind, "label" to (LABELS[u.cabinetKind] ?: u.cabinetKind), "userType" to u.userType)
}

/** Runs the stand-in by itself: `PortalStandInKt [port]` (default 18765). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 18765
    PortalStandIn(port).start()
    println("Portal stand-in on http://127.0.0.1:$port/  (operator: curl -d '{\"phone\":\"+79990001122\"}' http://127.0.0.1:$port/operator/verify)")
}
