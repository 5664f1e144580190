package rs.core.file

import java.io.InputStream
import java.io.OutputStream

object FileStreams {
    /**
     * Copies all of input to output and closes both, also when the copy fails.
     */
    @JvmStatic
    fun copy(input: InputStream, output: OutputStream) {
        input.use { inS ->
            output.use { out ->
                inS.copyTo(out)
            }
        }
    }
}
