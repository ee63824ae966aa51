/*
 * Offers stateless, path-based file helpers: each call builds a fresh java.io.File from the path
 * string. The read methods return null for a missing path or a directory, so callers must check
 * for null. The listing methods return an empty list when the path cannot be listed.
 */
package net.belteria.common.io

import java.io.FileInputStream
import kotlin.ranges.IntRange

object FileManager {

    fun exists(path: String) =
            java.io.File(path).exists()

    fun fileExists(path: String): Boolean {
        val file = java.io.File(path)
        return file.exists() && !file.isDirectory
    }

    fun readFile(path: String): ByteArray? {
        val file = java.io.File(path)
        return if (file.exists() && !file.isDirectory) {
            file.readBytes()
        } else null
    }

    /**
     * Same slice logic as File.readBytesSlice: range 10..19 skips 10 bytes and reads 10 into a new
     * buffer.
     */
    fun readFileSlice(path: String, range: IntRange): ByteArray? {
        val file = java.io.File(path)
        if (file.exists() && !file.isDirectory) {
            val f = FileInputStream(file)
            val buffer = ByteArray(range.count())
            // move to the start of the range in the file, then fill the buffer from its beginning
            f.skip(range.first.toLong())
            f.read(buffer, 0, range.count())
            f.close()
            return buffer
        } else return null
    }

    fun readFileText(path: String): String? {
        val file = java.io.File(path)
        return if (file.exists() && !file.isDirectory) {
            file.readText()
        } else null

    }

    fun ls(path: String): MutableList<String> {
        val file = java.io.File(path)
        // listFiles() returns null when the path is not a directory or cannot be read, so that
        // case maps to an empty list.
        return if (file.listFiles() == null) {
            mutableListOf()
        } else {
            file.listFiles().map {
                it.name
            }.toMutableList()
        }
    }

    fun lsDir(path: String): List<String> {
        val files = java.io.File(path).listFiles()
        if (files == null || files.isEmpty()) {
            return emptyList()
        }
        // Returns bare entry names, not full paths, keeping only subdirectories.
        return files
                .filter { it.isDirectory }
                .map { it.name }
    }

    fun lsFiles(path: String): List<String> {
        val files = java.io.File(path).listFiles() ?: return emptyList()
        return files
                .filter { !it.isDirectory }
                .map { it.name }
    }

    fun cwd(): String {
        return System.getProperty("user.dir") as String
    }

    fun mkdir(path: String) = java.io.File(path).mkdir()

    fun mkdirs(path: String) = java.io.File(path).mkdirs()

    fun rm(path: String) = java.io.File(path).deleteRecursively()
}
