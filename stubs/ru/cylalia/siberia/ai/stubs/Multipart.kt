// A stand-in for the organisation's portal (it cannot be had here): its multipart/form-data reader.
package ru.cylalia.siberia.ai.stubs

/** One part of a multipart body: a form field (fileName null) or a file. */
class Part(val name: String, val fileName: String?, val type: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** Splits a multipart/form-data body; ISO-8859-1 maps bytes 1:1, so file bytes pass through untouched. */
fun parseMultipart(contentType: String?, body: ByteArray): List<Part> {
    val boundary = contentType.orEmpty().substringAfter("boundary=", "").substringBefore(';').trim('"')
    if (boundary.isEmpty()) return emptyList()
    val iso = Charsets.ISO_8859_1
    return String(body, iso).split("--$boundary").mapNotNull { chunk ->
        val head = String(chunk.substringBefore("\r\n\r\n", "").toByteArray(iso), Charsets.UTF_8)
        val disp = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: return@mapNotNull null
        val name = Regex("""\bname="([^"]*)"""").find(disp)?.groupValues?.get(1) ?: return@mapNotNull null
        val file = Regex("""filename="([^"]*)"""").find(disp)?.groupValues?.get(1)
        val type = head.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
        Part(name, file, type, chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(iso))
    }
}
