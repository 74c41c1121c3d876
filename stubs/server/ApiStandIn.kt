// Stand-in for xAI's API (chat completions, speech-to-text, text-to-speech) and for the app's
// distribution server, neither of which can be reached here. A local HTTP server on okhttp's
// mockwebserver: speech-to-text hands on to Debian's pocketsphinx (pocketsphinx-en-us), speech to
// Debian's flite; translation, which no package here does, is a plain stand-in that marks the text
// with the target language, e.g. "[ja] good morning".
package stubs

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class ApiStandIn(private val latestJson: File = File("stubs/latest.json")) : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }

    /** Base URL of this server, also the distribution URL. */
    val url: String get() = server.url("/").toString()

    fun start(): ApiStandIn = apply { server.start() }

    fun stop() = server.shutdown()

    /** Points the app's settings at this server: an API profile on its URL, made active, and the distribution URL. */
    fun configure(context: Context, key: String = "local-key") {
        val profiles = """[{"id":"local","label":"Local stand-in","key":"$key","baseUrl":"$url"}]"""
        context.getSharedPreferences("xtranslate", Context.MODE_PRIVATE).edit()
            .putString("api_profiles", profiles).putString("active_api_profile_id", "local")
            .putString("distribution_url", url.trimEnd('/')).commit()
    }

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        when ("${request.method} ${request.path}") {
            "POST /v1/chat/completions" -> json(chat(Json.parseToJsonElement(request.body.clone().readUtf8()).jsonObject))
            "POST /v1/stt" -> json(buildJsonObject { put("text", transcribe(request)) }.toString())
            "POST /v1/tts" -> speak(Json.parseToJsonElement(request.body.clone().readUtf8()).jsonObject)
            "GET /latest.json" -> if (latestJson.exists()) json(latestJson.readText()) else MockResponse().setResponseCode(404)
            else -> MockResponse().setResponseCode(404)
        }
    } catch (e: Exception) {
        MockResponse().setResponseCode(500).setBody(e.message ?: e.javaClass.simpleName)
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    private fun chat(req: JsonObject): String {
        val messages = req["messages"]!!.jsonArray.map { it.jsonObject }
        val system = messages.first { it.role == "system" }.content
        val text = messages.last { it.role == "user" }.content
        val asJson = req["response_format"]?.jsonObject?.get("type")?.jsonPrimitive?.content == "json_object"
        val content = if (!asJson) {
            // "... Translate the user's text from <source> to <target>. ..."
            val target = Regex("""\bto ([\w-]+)\. """).find(system)!!.groupValues[1]
            "[$target] $text"
        } else {
            // Languages the prompt names, as ("code"): two for a pair, or one open-ended target.
            val named = Regex("""\("([\w-]+)"\)""").findAll(system).map { it.groupValues[1] }.toList()
            val script = scriptLanguages(text)
            val (detected, target) = if (named.size >= 2) {
                val fit = named.firstOrNull { it.substringBefore('-').lowercase() in script } ?: named[0]
                fit to named.first { it != fit }
            } else {
                script.first() to named[0]
            }
            buildJsonObject { put("detected", detected); put("translated", "[$target] $text") }.toString()
        }
        return buildJsonObject {
            put("choices", buildJsonArray {
                add(buildJsonObject { put("message", buildJsonObject { put("role", "assistant"); put("content", content) }) })
            })
        }.toString()
    }

    /** Languages that write the text's script, most likely first. */
    private fun scriptLanguages(text: String): List<String> {
        val blocks = text.filter { it.isLetter() }.map { Character.UnicodeScript.of(it.code) }.toSet()
        return when {
            Character.UnicodeScript.HIRAGANA in blocks || Character.UnicodeScript.KATAKANA in blocks -> listOf("ja")
            Character.UnicodeScript.HANGUL in blocks -> listOf("ko")
            Character.UnicodeScript.HAN in blocks -> listOf("zh", "ja")
            Character.UnicodeScript.DEVANAGARI in blocks -> listOf("hi")
            Character.UnicodeScript.ARABIC in blocks -> listOf("ar")
            Character.UnicodeScript.CYRILLIC in blocks -> listOf("ru")
            else -> listOf("en", "es", "fr", "de", "it", "pt", "id", "tr", "vi")
        }
    }

    private fun transcribe(request: RecordedRequest): String {
        val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=")
        val wav = File.createTempFile("stt", ".wav")
        try {
            MultipartReader(request.body.clone(), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: error("no file part")
                    if (part.headers["Content-Disposition"]?.contains("name=\"file\"") == true) {
                        wav.writeBytes(part.body.readByteArray())
                        break
                    }
                }
            }
            return run("pocketsphinx_continuous", "-infile", wav.path).decodeToString().trim()
        } finally {
            wav.delete()
        }
    }

    private fun speak(req: JsonObject): MockResponse {
        val text = req["text"]!!.jsonPrimitive.content
        val voice = FLITE_VOICES[req["voice_id"]?.jsonPrimitive?.content] ?: "kal16"
        val wav = File.createTempFile("tts", ".wav")
        try {
            run("flite", "-voice", voice, "-t", text, "-o", wav.path)
            return MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav.readBytes()))
        } finally {
            wav.delete()
        }
    }

    /** Runs a command, answering its standard output, or failing with its error output. */
    private fun run(vararg command: String): ByteArray {
        val err = File.createTempFile("cmd", ".err")
        try {
            val proc = ProcessBuilder(*command).redirectError(err).start()
            val out = proc.inputStream.readBytes()
            if (proc.waitFor() != 0) error("${command[0]}: ${err.readText().trim()}")
            return out
        } finally {
            err.delete()
        }
    }

    private val JsonObject.role get() = this["role"]?.jsonPrimitive?.content
    private val JsonObject.content get() = this["content"]!!.jsonPrimitive.content

    companion object {
        private val FLITE_VOICES = mapOf("Ara" to "slt", "Eve" to "slt", "Leo" to "rms", "Rex" to "awb", "Sal" to "kal16")
    }
}
