/*
 * Wraps one java.io.File built from the given path and passes reads, writes, appends, creation and
 * deletion to the JDK and Kotlin file helpers. Each call opens and closes the file itself, so an
 * instance holds no open handle and needs no call order. useLocked serializes only callers that
 * share the same instance.
 */
package net.belteria.common.io

import java.io.FileInputStream
import kotlin.io.appendBytes
import kotlin.io.appendText
import kotlin.io.deleteRecursively
import kotlin.io.readBytes
import kotlin.io.readText
import kotlin.io.writeBytes
import kotlin.io.writeText
import kotlin.ranges.IntRange

class File(path: String) {

    private val file: java.io.File

    init {
        file = java.io.File(path)
    }

    fun path() = this.file.absolutePath

    fun exists() = this.file.exists()

    /**
     * Also true when the file does not exist, because length() reports 0 then.
     */
    fun isEmpty() = this.file.length() == 0L

    fun remove() = this.file.deleteRecursively()

    fun read() = this.file.readBytes()

    /**
     * For range 4..7 this skips 4 bytes and reads 4 into a new buffer; an empty range gives an
     * empty array.
     */
    fun readBytesSlice(range: IntRange): ByteArray {
        val f = FileInputStream(this.file)
        val buffer = ByteArray(range.count())
        // move to the start of the range in the file, then fill the buffer from its beginning
        f.skip(range.first.toLong())
        f.read(buffer, 0, range.count())
        f.close()
        return buffer
    }

    fun readText() = this.file.readText()

    fun create() = this.file.createNewFile()

    fun mkdir() = this.file.mkdir()

    fun append(text: String) = this.file.appendText(text)

    fun appendLine(text: String) = this.file.appendText(text + "\n")

    fun append(bytes: ByteArray) = this.file.appendBytes(bytes)

    fun write(text: String) = this.file.writeText(text)

    fun write(bytes: ByteArray) = this.file.writeBytes(bytes)

    fun useLocked(block: (File) -> Unit) {
        synchronized(this) {
            block(this)
        }
    }

    fun close() {
        // not necessary on jvm
    }
}
