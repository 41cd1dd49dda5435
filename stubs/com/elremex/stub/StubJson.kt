/*
 * Part of the stub Nimsy API server (stands in for the account API and the telemetry service): a
 * small JSON reader and writer on the JDK alone, so the server runs as a program of its own.
 * Objects read as Map<String, Any?>, arrays as List<Any?>, numbers as Long or Double.
 */
package com.elremex.stub

internal object StubJson {
    fun parse(text: String): Any? = Reader(text).run { value().also { space(); require(at == text.length) { "JSON: trailing text" } } }

    fun write(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> quote(out, value)
            is Boolean, is Int, is Long -> out.append(value)
            is Number -> out.append(value.toDouble())
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { index, (key, item) ->
                    if (index > 0) out.append(',')
                    quote(out, key.toString()); out.append(':'); write(out, item)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { index, item -> if (index > 0) out.append(','); write(out, item) }
                out.append(']')
            }
            else -> quote(out, value.toString())
        }
    }

    private fun quote(out: StringBuilder, text: String) {
        out.append('"')
        for (char in text) when {
            char == '"' || char == '\\' -> out.append('\\').append(char)
            char == '\n' -> out.append("\\n")
            char < ' ' -> out.append("\\u%04x".format(char.code))
            else -> out.append(char)
        }
        out.append('"')
    }

    private class Reader(val text: String) {
        var at = 0

        fun space() { while (at < text.length && text[at].isWhitespace()) at++ }

        fun value(): Any? {
            space()
            require(at < text.length) { "JSON: unexpected end" }
            return when (text[at]) {
                '{' -> members()
                '[' -> items()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        fun members(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            at++
            space()
            if (text.getOrNull(at) == '}') return map.also { at++ }
            while (true) {
                space()
                val key = string()
                space(); expect(':')
                map[key] = value()
                space()
                if (text.getOrNull(at) == ',') at++ else { expect('}'); return map }
            }
        }

        fun items(): List<Any?> {
            val list = ArrayList<Any?>()
            at++
            space()
            if (text.getOrNull(at) == ']') return list.also { at++ }
            while (true) {
                list += value()
                space()
                if (text.getOrNull(at) == ',') at++ else { expect(']'); return list }
            }
        }

        fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                require(at < text.length) { "JSON: unterminated string" }
                when (val char = text[at++]) {
                    '"' -> return out.toString()
                    '\\' -> when (val escape = text[at++]) {
                        'n' -> out.append('\n'); 't' -> out.append('\t'); 'r' -> out.append('\r')
                        'b' -> out.append('\b'); 'f' -> out.append('\u000c')
                        'u' -> { out.append(text.substring(at, at + 4).toInt(16).toChar()); at += 4 }
                        else -> out.append(escape)
                    }
                    else -> out.append(char)
                }
            }
        }

        fun number(): Number {
            val start = at
            // Any run of sign, digit, dot and exponent characters that Kotlin parses is accepted,
            // so +1, 01 and .5 read as numbers here though JSON rejects them.
            while (at < text.length && text[at] in "+-0123456789.eE") at++
            val token = text.substring(start, at)
            return token.toLongOrNull() ?: requireNotNull(token.toDoubleOrNull()) { "JSON: bad value at $start" }
        }

        fun word(word: String, value: Any?): Any? {
            require(text.startsWith(word, at)) { "JSON: bad value at $at" }
            at += word.length
            return value
        }

        fun expect(char: Char) {
            require(text.getOrNull(at) == char) { "JSON: expected '$char' at $at" }
            at++
        }
    }
}
