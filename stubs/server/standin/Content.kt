/*
 * The stand-in's content, read from its data folder at each call: Contentful sync and entries,
 * the home API, the plan prices, the video API and the image CDN's placeholder pictures.
 */
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import javax.imageio.ImageIO

class Content(private val dir: File, private val pageSize: Int) {
    private val syncUrl = "https://content.example/api/contentful/spaces/YOUR_SPACE_ID/sync?sync_token="

    private fun read(folder: String): List<JsonObject> =
        File(dir, folder).listFiles { file -> file.name.endsWith(".json") }.orEmpty().sortedBy { it.name }
            .map { JsonParser.parseString(it.readText()).asJsonObject }

    private fun entries() = read("entries")

    private val JsonObject.sys get() = getAsJsonObject("sys")
    private val JsonObject.id: String get() = sys["id"].asString
    private val JsonObject.contentType get() = sys.getAsJsonObject("contentType")?.getAsJsonObject("sys")?.get("id")?.asString
    private val JsonObject.key get() = (if (sys["type"].asString == "Asset") "A" else "E") + id

    /**
     * A sync token names the state it was taken at: each item's key with a hash of its content,
     * packed, so that any later state can be compared with it.
     */
    private fun state(items: List<JsonObject>) = items.associate { it.key to Integer.toHexString(it.toString().hashCode()) }

    private fun encode(state: Map<String, String>): String {
        val bytes = ByteArrayOutputStream()
        DeflaterOutputStream(bytes, Deflater(9)).use { out ->
            out.write(state.entries.joinToString(",") { "${it.key}:${it.value}" }.toByteArray())
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray())
    }

    private fun decode(token: String): Map<String, String>? = try {
        if (token.isEmpty()) mapOf() else InflaterInputStream(Base64.getUrlDecoder().decode(token).inputStream())
            .readBytes().decodeToString().split(",").associate { it.substringBefore(":") to it.substringAfter(":") }
    } catch (e: Exception) {
        null
    }

    /**
     * The items that changed since the token's state (all of them on an initial sync), then the
     * deletions, in pages of pageSize. A page token is p<offset>~<token>.
     */
    fun sync(query: Map<String, String>): Reply {
        val token = query["sync_token"]
        val offset = if (token != null && token.startsWith("p")) token.substring(1).substringBefore("~").toInt() else 0
        val since = when {
            token == null -> if (query["initial"] == "true") mapOf() else null
            else -> decode(token.substringAfter("~"))
        } ?: return Reply(400, json("message" to "The sync token is invalid"))
        val items = read("assets") + entries()
        val now = state(items)
        val changed = items.filter { since[it.key] != now[it.key] } + (since.keys - now.keys).map { key ->
            JsonParser.parseString(json("sys" to mapOf(
                "type" to if (key.startsWith("A")) "DeletedAsset" else "DeletedEntry", "id" to key.substring(1)
            )))
        }
        val page = JsonObject().apply {
            add("sys", JsonParser.parseString(json("type" to "Array")))
            add("items", JsonArray().apply { changed.drop(offset).take(pageSize).forEach { add(it) } })
            if (offset + pageSize < changed.size) {
                addProperty("nextPageUrl", syncUrl + "p${offset + pageSize}~" + token.orEmpty().substringAfter("~"))
            } else {
                addProperty("nextSyncUrl", syncUrl + encode(now))
            }
        }
        return ok(page.toString())
    }

    /** The entries of the asked content types, skip and limit applied, with only their sys when selected. */
    fun entries(query: Map<String, String>): Reply {
        val types = query["sys.contentType.sys.id[in]"]?.split(",")
        val all = entries().filter { types == null || it.contentType in types }
        val skip = query["skip"]?.toInt() ?: 0
        val limit = query["limit"]?.toInt() ?: 100
        val items = all.drop(skip).take(limit).map { entry ->
            if (query["select"] == null) entry else JsonObject().apply { add("sys", entry.sys) }
        }
        return ok(mapOf("sys" to mapOf("type" to "Array"), "total" to all.size, "skip" to skip, "limit" to limit, "items" to items))
    }

    /** An item's fields in one locale, with its links replaced by the items they name, depth levels down. */
    private fun fields(item: JsonObject, depth: Int): JsonObject = JsonObject().apply {
        item.getAsJsonObject("fields")?.entrySet()?.forEach { (name, value) ->
            add(name, resolve(value.asJsonObject["en-US"], depth))
        }
    }

    private fun resolve(value: JsonElement?, depth: Int): JsonElement? = when {
        value is JsonArray -> JsonArray().apply { value.forEach { add(resolve(it, depth)) } }
        value is JsonObject && value.getAsJsonObject("sys")?.get("type")?.asString == "Link" && depth > 0 -> {
            val sys = value.getAsJsonObject("sys")
            val folder = if (sys["linkType"]?.asString == "Asset") "assets" else "entries"
            File(dir, "$folder/${sys["id"].asString}.json").takeIf { it.exists() }?.let {
                val linked = JsonParser.parseString(it.readText()).asJsonObject
                JsonObject().apply { add("sys", linked.sys); add("fields", fields(linked, depth - 1)) }
            } ?: value
        }
        else -> value
    }

    /** The home API: the left-side icons entry with its icon assets. */
    fun home(): Reply {
        val id = "2ASLV5o1GQEWiiKck0g60G"
        val icons = File(dir, "entries/$id.json").takeIf { it.exists() }
            ?.let { mapOf(id to fields(JsonParser.parseString(it.readText()).asJsonObject, 1)) } ?: mapOf()
        return ok(mapOf("data" to mapOf("leftSideIcons" to icons)))
    }

    /** The plans (entries of type plan, with header image and benefits) and their prices (prices.json). */
    fun planPrices(): Reply {
        val plans = entries().filter { it.contentType == "plan" }
            .associate { plan -> plan.id to fields(plan, 2).apply { addProperty("id", plan.id) } }
        val prices = File(dir, "prices.json").takeIf { it.exists() }?.let { JsonParser.parseString(it.readText()) } ?: JsonArray()
        return ok(mapOf("planInformation" to mapOf("data" to mapOf("plan" to plans)), "planPrices" to prices))
    }

    /** The video API: videos/<id>.json holds the video's pictures and files. */
    fun video(id: String): Reply =
        File(dir, "videos/$id.json").takeIf { it.exists() }?.let { ok(it.readText()) }
            ?: Reply(404, json("error" to "The requested video couldn't be found."))

    /** The image CDN: a PNG of one colour taken from the file's name, at its asset's size (else 64 square). */
    fun image(path: String): Reply {
        val size = read("assets").map { it.getAsJsonObject("fields").getAsJsonObject("file").getAsJsonObject("en-US") }
            .find { it["url"].asString.endsWith(path) }?.getAsJsonObject("details")?.getAsJsonObject("image")
        val (width, height) = (size?.get("width")?.asInt ?: 64) to (size?.get("height")?.asInt ?: 64)
        val colour = Color.HSBtoRGB((path.substringAfterLast("/").hashCode() * -0x61C8864F ushr 8) / 16777216f, 0.6f, 0.85f)
        val picture = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        picture.setRGB(0, 0, width, height, IntArray(width * height) { colour }, 0, width)
        val png = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        return Reply(200, "", "image/png", bytes = png)
    }
}
