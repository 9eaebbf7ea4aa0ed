/*
 * Checks that WavWriter's header sizes count only the data bytes actually written, and that a
 * writer whose file can't be created takes writes and close without making anything.
 */
package app.audio.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WavWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void headerSizesMatchTheBytesWritten() throws Exception {
        // 44100 Hz, 16 bits, two channels; the size given to open equals the 8 + 4 data bytes the
        // two writes add up to.
        WavWriter writer = new WavWriter(44100, 16, 2);
        writer.open(folder.getRoot(), "out.wav", 12);
        // Only size bytes of each block are data.
        writer.write(new byte[16], 8);
        writer.write(new byte[16], 4);
        writer.close();

        byte[] file = Files.readAllBytes(new File(folder.getRoot(), "out.wav").toPath());
        ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header, then 12 data bytes; offset 4 holds the RIFF size (the file less its
        // first 8 bytes) and offset 40 the data size.
        assertEquals(44 + 12, file.length);
        assertEquals(file.length - 8, b.getInt(4));
        assertEquals(12, b.getInt(40));
    }

    @Test
    public void fileThatCannotBeCreatedIsLeftUnwritten() {
        File missing = new File(folder.getRoot(), "missing");
        WavWriter writer = new WavWriter(44100, 16, 2);
        // The folder was never made, so the file can't be created; the write and close must not
        // throw, and nothing creates the folder.
        writer.open(missing, "out.wav", 4);
        writer.write(new byte[4], 4);
        writer.close();
        assertFalse(missing.exists());
    }
}
