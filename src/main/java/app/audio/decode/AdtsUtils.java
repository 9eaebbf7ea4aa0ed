package app.audio.decode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import jp.co.talvatix.picopiconv.audio.AudioPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Raw AAC in ADTS framing: the decoder format and frame length for reading such a stream, and a
 * writer that encodes 16-bit PCM at AudioPlayer.SAMPLE_RATE into one.
 */
public class AdtsUtils {

    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    static final int HEADER_SIZE = 7;
    // Sampling frequency index of 44100 Hz, AudioPlayer.SAMPLE_RATE, in ADTS and AAC configs.
    private static final int FREQUENCY_INDEX = 4;
    private static final int PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    private static final long TIMEOUT_US = 10000;

    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private OutputStream output;
    private int channels;
    private long framesQueued;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private byte[] frame = new byte[HEADER_SIZE];

    /**
     * Decoder format for AAC LC frames at AudioPlayer.SAMPLE_RATE with their ADTS headers removed;
     * csd-0 holds the AudioSpecificConfig that the headers would have given.
     */
    public static MediaFormat createFormat(int channels) {
        MediaFormat format = MediaFormat.createAudioFormat(MIME, AudioPlayer.SAMPLE_RATE, channels);
        byte[] config = {
                (byte) ((PROFILE << 3) | (FREQUENCY_INDEX >> 1)),
                (byte) (((FREQUENCY_INDEX & 1) << 7) | (channels << 3)),
        };
        format.setByteBuffer("csd-0", ByteBuffer.wrap(config));
        return format;
    }

    /** The frame length, header included, from the 13 bits that span bytes 3 to 5 of a header. */
    public static int getFrameLength(byte[] header) {
        return ((header[3] & 0x03) << 11) | ((header[4] & 0xff) << 3) | ((header[5] & 0xe0) >> 5);
    }

    /** Opens dir/name and an AAC LC encoder for 16-bit PCM of the given channel count. */
    public AdtsUtils(File dir, String name, int channels) {
        this.channels = channels;
        try {
            output = new FileOutputStream(new File(dir, name));
            MediaFormat format = MediaFormat.createAudioFormat(MIME, AudioPlayer.SAMPLE_RATE, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, PROFILE);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // Before Lollipop, codec buffers are only available through these arrays.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                inputBuffers = codec.getInputBuffers();
                outputBuffers = codec.getOutputBuffers();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes length bytes of pcm from offset and writes the frames the encoder gives out; with
     * last, ends the stream and writes every frame still held by the encoder.
     */
    public void write(byte[] pcm, int offset, int length, boolean last) {
        int end = offset + length;
        boolean queuedEnd = false;
        while (offset < end || (last && !queuedEnd)) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer buffer;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    buffer = inputBuffers[index];
                    buffer.clear();
                } else {
                    buffer = codec.getInputBuffer(index);
                }
                int size = Math.min(end - offset, buffer.remaining());
                buffer.put(pcm, offset, size);
                offset += size;
                queuedEnd = last && offset == end;
                long timeUs = framesQueued * 1000000L / AudioPlayer.SAMPLE_RATE;
                codec.queueInputBuffer(index, 0, size, timeUs,
                        queuedEnd ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                framesQueued += size / (2 * channels);
            }
            // Once the end is queued, waits for every frame up to it.
            drain(queuedEnd);
        }
    }

    /** Writes the frames ready at the encoder's output; untilEnd waits for the end of stream. */
    private void drain(boolean untilEnd) {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, untilEnd ? TIMEOUT_US : 0);
            if (index >= 0) {
                // The codec config is the AudioSpecificConfig, which the ADTS headers replace.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer buffer;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        buffer = outputBuffers[index];
                    } else {
                        buffer = codec.getOutputBuffer(index);
                    }
                    buffer.position(info.offset);
                    writeFrame(buffer, info.size);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    outputBuffers = codec.getOutputBuffers();
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !untilEnd) {
                return;
            }
        }
    }

    /** Writes one encoded frame behind a 7-byte ADTS header (no CRC) that gives its length. */
    private void writeFrame(ByteBuffer data, int size) {
        int length = HEADER_SIZE + size;
        if (frame.length < length) {
            frame = new byte[length];
        }
        frame[0] = (byte) 0xff;
        // Sync word end, MPEG-4, layer 0, no CRC.
        frame[1] = (byte) 0xf1;
        frame[2] = (byte) (((PROFILE - 1) << 6) | (FREQUENCY_INDEX << 2) | (channels >> 2));
        frame[3] = (byte) (((channels & 3) << 6) | (length >> 11));
        frame[4] = (byte) (length >> 3);
        // The rest is buffer fullness 0x7ff (variable rate) and one raw data block.
        frame[5] = (byte) (((length & 7) << 5) | 0x1f);
        frame[6] = (byte) 0xfc;
        data.get(frame, HEADER_SIZE, size);
        try {
            output.write(frame, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Stops the encoder and closes the file. */
    public void close() {
        codec.stop();
        codec.release();
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
