/*
 * Exception whose message falls back to a default held in the companion whenever null is passed.
 */
package dev.ide.lsp.impl

internal class LanguageServerException(message: String? = null) :
    Exception(message ?: defaultMessage) {

    companion object {
        private val defaultMessage = decode("", 22, intArrayOf(33, 16, 111, 70, 47, 44, 109))

        // XOR-decodes an obfuscated string literal
        private fun decode(encoded: String, seed: Int, keys: IntArray): String {
            val chars = encoded.toCharArray()
            for (i in chars.indices) {
                // Keys cycle by index, so with seven keys index 9 uses keys[2].
                chars[i] = (chars[i].code xor (seed xor keys[i % keys.size])).toChar()
            }
            return String(chars).intern()
        }
    }
}
