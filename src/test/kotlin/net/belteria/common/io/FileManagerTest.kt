/*
 * Checks FileManager's path-based reads, listings and removal, and File's writes and slice reads,
 * on a temporary folder that JUnit removes after the test.
 */
package net.belteria.common.io

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Files read, listed and removed through FileManager and File. */
class FileManagerTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun filesAreReadInInclusiveSlicesAndListedByKind() {
        val root = folder.root.path
        assertEquals(true, FileManager.mkdirs("$root/a/b"))
        val file = File("$root/data.bin")
        file.write("0123456789")
        file.appendLine("x")

        // The range is inclusive at both ends, so 3..5 of "0123456789" gives three bytes, "345".
        assertArrayEquals("345".toByteArray(), FileManager.readFileSlice("$root/data.bin", 3..5))
        assertArrayEquals("345".toByteArray(), file.readBytesSlice(3..5))
        assertEquals("0123456789x\n", FileManager.readFileText("$root/data.bin"))
        assertEquals(true, FileManager.fileExists("$root/data.bin"))
        // A directory does not count as a file here: fileExists is false and readFile gives null
        // for it. lsDir and lsFiles split entries by kind, and a missing directory lists as empty.
        assertEquals(false, FileManager.fileExists("$root/a"))
        assertNull(FileManager.readFile("$root/a"))
        assertEquals(listOf("a"), FileManager.lsDir(root))
        assertEquals(listOf("data.bin"), FileManager.lsFiles(root))
        assertEquals(emptyList<String>(), FileManager.ls("$root/none"))

        // rm removes a directory together with its content, so a/b is gone too.
        assertEquals(true, FileManager.rm("$root/a"))
        assertEquals(false, FileManager.exists("$root/a/b"))
    }
}
