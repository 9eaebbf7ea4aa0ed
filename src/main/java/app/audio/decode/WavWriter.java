/*
 * Writes PCM audio to a WAV file. The format set through the constructor or setFormat feeds a
 * 44-byte little-endian RIFF header, which open writes as soon as the file is created. write
 * appends raw sample bytes, and close ends the file. The data length must be known when open is
 * called, because the header is not rewritten afterwards. I/O failures are printed and swallowed,
 * and after a failed open, write does nothing.
 */
package app.audio.decode;

import app.util.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavWriter {

	private OutputStream output;
	
	private int sampleRate;
	private int bitsPerSample;
	private int channels;


	static public String MIME_TYPE = "audio/wav";
	
	public WavWriter(int sampleRate, int bitsPerSample, int channels) {
		setFormat(sampleRate, bitsPerSample, channels);
	}
	
	/**
	 * Example: 2 channels at 16 bits give 4 bytes per frame. Depths other than 8, 16 or 24 trip
	 * the debug assertion and return 0.
	 */
	public static int bytesPerFrame(int channelCount, int bitDepth) {
		int result = 0;
        if (bitDepth == 24) {
            result = channelCount * 3;
		} else if (bitDepth == 16) {
			result = channelCount * 2;
		} else if (bitDepth == 8) {
			result = channelCount * 1;
		} else {
			// Unsupported bit depth
			DebugLog.assertTrue(false);
		}
		return result;
	}

	/**
	 * Divides by the frame size, so the result counts frames. Example: 176400 bytes of 16-bit
	 * stereo give 44100.
	 */
	public static long bytesToSamples(int channels, int bitsPerSample, long lengthInBytes) {
		return lengthInBytes / bytesPerFrame(channels, bitsPerSample);
	}

	private void writeHeader(int dataLength) {
		// Example: stereo 16-bit at 44100 Hz gives a 4-byte frame and a byte rate of 176400.
		int bytesPerFrame = channels * bitsPerSample / 8;

		writeAscii("RIFF");
		// RIFF chunk size: the rest of the header after this field (36 bytes) plus the data.
		writeInt(36 + dataLength);
		writeAscii("WAVE");
		writeAscii("fmt ");
		writeInt(16); // fixed header size
		writeShort((short) 1); // pcm
		writeShort((short) channels);
		writeInt(sampleRate);
		writeInt(sampleRate * bytesPerFrame); // byte rate
		writeShort((short) (bytesPerFrame)); // frame size in bytes
		writeShort((short) bitsPerSample);
		writeAscii("data");
		writeInt(dataLength);
	}

	private void writeAscii(String str) {
		try {
			writeBytes(str.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * RIFF stores numbers little-endian, hence the explicit byte order here and in writeInt.
	 */
	private void writeShort(short value) {
		ByteBuffer b = ByteBuffer.allocate(2);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(value);
		writeBytes(b.array());
	}

	private boolean writeBytes(byte[] buffer) {
		try {
			output.write(buffer);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private void writeInt(int value) {
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(value);
		writeBytes(b.array());
	}
	
	public void close() {
		if (output == null) return;
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setFormat(int sampleRate, int bitsPerSample, int channels) {
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.channels = channels;
	}
	
	/**
	 * dataLength is written into the header as given and must match the bytes later passed to
	 * write.
	 */
	public void open(File dstPath, String name, int dataLength) {
		try {
			File dstFile = new File(dstPath, name);
			output = new FileOutputStream(dstFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Nothing is written if the file failed to open; output is then null.
		if (output != null) writeHeader(dataLength);
	}
	
	public void write(byte[] data, int size) {
		if (output == null) return;
		try {
			output.write(data, 0, size);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
