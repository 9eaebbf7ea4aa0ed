package app.audio.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ADTS framing read by AudioFileLoader and written by the AAC export. */
@RunWith(RobolectricTestRunner.class)
public class AdtsUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void frameLengthSpansThreeBytes() {
        // 6844 = 0b11_01010111_100: two bits in byte 3, eight in byte 4, three atop byte 5.
        byte[] header = {(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x83, 0x57, (byte) 0x9f, (byte) 0xfc};
        assertEquals(6844, AdtsUtils.getFrameLength(header));
    }

    @Test
    public void everyFrameHasAHeaderWithItsTrueLength() throws Exception {
        // The host's encoder copies PCM through in 512-byte frames, so the last frame is shorter.
        byte[] pcm = new byte[3000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 7);
        }
        AdtsUtils writer = new AdtsUtils(folder.getRoot(), "out.aac", 2);
        // 2048 bytes give four 512-byte frames and 952 give 512 + 440, six frames in all.
        writer.write(pcm, 0, 2048, false);
        writer.write(pcm, 2048, 952, true);
        writer.close();

        byte[] file = Files.readAllBytes(new File(folder.getRoot(), "out.aac").toPath());
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int frames = 0;
        // Each step moves by the length read from the header, so a wrong length would lose the
        // next header.
        for (int at = 0; at < file.length; frames++) {
            byte[] header = Arrays.copyOfRange(file, at, at + 7);
            assertEquals(0xff, header[0] & 0xff);
            // MPEG-4, no CRC; AAC LC at 44100 Hz (index 4), two channels.
            assertEquals(0xf1, header[1] & 0xff);
            assertEquals(0x50, header[2] & 0xff);
            // The top two bits of byte 3 end the channel count: 0b10 for two channels.
            assertEquals(0x80, header[3] & 0xc0);
            int length = AdtsUtils.getFrameLength(header);
            // Without CRC the header is 7 bytes, so the payloads joined back together must be the
            // PCM unchanged.
            payload.write(file, at + 7, length - 7);
            at += length;
        }
        assertEquals(6, frames);
        assertArrayEquals(pcm, payload.toByteArray());
    }
}
