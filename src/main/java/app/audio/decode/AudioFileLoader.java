/*
 * Decodes an audio source to PCM on a background thread and streams it, with its format and
 * metadata, to a WaveFile listener. start() spawns the thread. It first downloads http sources
 * through DownloadManager, then probes metadata, opens a MediaExtractor and configures a
 * MediaCodec, and finally runs the decode loop. When the extractor finds no tracks, a ".aac"
 * source is instead read frame by frame as ADTS from a raw input stream. setTargetRate() should
 * precede start() so openCodec can route output through a Resampler. stop() clears the shared
 * running flag and joins the thread, which releases everything and calls listener.finish() before
 * ending.
 */
package app.audio.decode;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.util.DebugLog;
import jp.co.talvatix.picopiconv.MediaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class AudioFileLoader {

	/**
	 * Receives format, title, uri, duration and PCM chunks; decodeLoop nulls it after finish(), so
	 * each start() needs a fresh listener.
	 */
	private WaveFile listener;
	private MediaExtractor extractor;
	private MediaCodec codec;
    private String title;

	private Thread thread;
	/**
	 * Volatile because stop() writes it on the caller's thread while decodeLoop and downloadToUri
	 * poll it on the decode thread.
	 */
	private volatile boolean running = true;
	/**
	 * Only filled below Lollipop, where buffers are reached by index into these arrays; the output
	 * array is refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
	 */
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	/**
	 * Starts at 1 MiB and is replaced by a larger array whenever a codec output buffer reports a
	 * bigger info.size.
	 */
	private byte[] decodeBuffer = new byte[1024*1024];
    private long durationMs;
    private Uri uri;
	/**
	 * Set by setTargetRate; openCodec clears it again when the source rate already equals
	 * targetRate.
	 */
	private boolean resampling = false;
	private Resampler resampler;
	private int targetRate;
	/**
	 * Non-null only on the ADTS fallback path; its presence selects manual frame reading over the
	 * extractor in decodeLoop.
	 */
	private InputStream inputStream;

    /**
     * Prefers the provider's DISPLAY_NAME (text after the last '/'), then the last path segment of
     * a file: URI, else "unknown". Example: a display name "track" with type audio/aac-adts gives
     * "track.aac", which is the extension openCodec checks for.
     */
    private String resolveFileName(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null) {
            boolean hasRow = cursor.moveToFirst();
            int col = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            if (hasRow && col >= 0 && !cursor.isNull(col)) {
                String filename = cursor.getString(col);
                String name = filename.substring(filename.lastIndexOf("/")+1);
                cursor.close();

                if ("audio/aac-adts".equals(resolver.getType(uri)))
                    return name + ".aac";

                return name;
            }
            cursor.close();
        }

        String scheme = uri.getScheme();
        if (scheme.equals("file")) {
            String path = uri.getPath();
            return path.substring(path.lastIndexOf("/")+1);
        }
        return "unknown";
    }

    private void readMetadata(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        DebugLog.log("SoundFileLoader", String.format("TITLE : %s", title));
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // A missing duration reads as 0, unknown: the length is then what is decoded.
        durationMs = (duration != null) ? Long.parseLong(duration) : 0;
        DebugLog.logFormatted("SoundFileLoader", "DURATION : %d", durationMs);
    }

	/**
	 * Needs openSource to have set extractor and uri. Only track 0 is decoded; with no tracks,
	 * only a name with extension "aac" proceeds, using a two-channel ADTS format. Returns false on
	 * an unknown extension or an IOException, and then the listener is never started.
	 */
	private boolean openCodec(Context context) {

        try {
            int trackCount = extractor.getTrackCount();
            DebugLog.logFormatted("SoundFileLoader", "TRACKS #: %d", trackCount);

            MediaFormat format;

            if (extractor.getTrackCount() > 0) {
                format = extractor.getTrackFormat(0);
            }
            else {
                String name = resolveFileName(context, uri);
                String ext = MediaUtils.getFileExtension(name);

                if (ext != null) {
                    ext = ext.toLowerCase();
                    if (ext.equals("aac")) {
                        DebugLog.log("SoundFileLoader", "Original aac format!");
                        format = AdtsUtils.createFormat(2);
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            String mime = format.getString(MediaFormat.KEY_MIME);
            DebugLog.log("SoundFileLoader", String.format("Audio MIME TYPE: %s", mime));

            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();

            // From Lollipop on, buffers are fetched per index with getInputBuffer/getOutputBuffer
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                inputBuffers = codec.getInputBuffers();
                outputBuffers = codec.getOutputBuffers();
            }

            if (extractor.getTrackCount() > 0) {
                extractor.selectTrack(0);
            }
            else {
                // The raw stream is read from its first byte, one ADTS frame per codec input
                // buffer.
                inputStream = context.getContentResolver().openInputStream(uri);
            }

            DebugLog.log("SoundFileLoader", format.toString());
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            DebugLog.logFormatted("SoundFileLoader", "Sampling rate: %d", rate);
            int channel = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            DebugLog.logFormatted("SoundFileLoader", "Channel: %d", channel);
            // Defaults to 16 bits unless the format carries a "bits-per-sample" key.
            int bit = 16;
            if (format.containsKey("bits-per-sample")) {
                bit = format.getInteger("bits-per-sample");
            }
            DebugLog.logFormatted("SoundFileLoader", "BitsPerSample: %d", bit);

            // Manage sample rate conversion
            if (resampling == true && targetRate != rate) {
                resampler = new Resampler(rate, targetRate, channel, bit);
                // Resampled output is 16-bit at the target rate
                listener.setFormat(targetRate, 16, channel);
            } else {
                resampling = false;
                listener.setFormat(rate, bit, channel);
            }

            // The listener is configured fully before start(context), and the decode loop writes
            // only after this returns true.
            listener.setTitle(title);
            listener.setUri(uri);
            listener.setDuration(durationMs);
            listener.start(context);

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
	}

	/**
	 * Each pass feeds at most one input buffer and drains at most one output buffer, with 100 µs
	 * timeouts. Input stops after the end-of-stream buffer is queued, and output keeps draining
	 * until the codec returns the EOS flag or stop() clears running. Cleanup after the loop runs
	 * on both exits.
	 */
	private void decodeLoop() {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // Each ADTS frame is read as a fixed-size header followed by the payload it describes.
        byte[] inputHeader = new byte[AdtsUtils.HEADER_SIZE];
        byte[] inputArray = new byte[1024];

		// Here is where all the audio decoding by MediaCodec happens.
		boolean doneDecode = false;
		while (running) {
			if (doneDecode == false)	{
				int inIndex = codec.dequeueInputBuffer(100);
				if (inIndex >= 0) {
					ByteBuffer buffer;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						buffer = inputBuffers[inIndex];
					} else {
						buffer = codec.getInputBuffer(inIndex);
					}

					int sampleSize;

                    if (inputStream != null) {
                        try {
                            int count = inputStream.read(inputHeader);
                            if (count == AdtsUtils.HEADER_SIZE) {
                                // The frame length covers the header too, so the payload is
                                // frameSize minus HEADER_SIZE; a negative result skips the read
                                // and falls through as end of input.
                                int frameSize = AdtsUtils.getFrameLength(inputHeader);
                                sampleSize = frameSize - AdtsUtils.HEADER_SIZE;
                                if (sampleSize >= 0) {
                                    if (inputArray.length < sampleSize)
                                        inputArray = new byte[sampleSize];
                                    // May return fewer bytes than asked; only the count actually
                                    // read is put and queued, and -1 means end of input.
                                    sampleSize = inputStream.read(inputArray, 0, sampleSize);
                                    if (sampleSize >= 0) {
                                        buffer.put(inputArray, 0, sampleSize);
                                    }
                                }
                            }
                            else {
                                // A short or failed header read, including end of stream, ends
                                // input.
                                sampleSize = -1;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            sampleSize = -1;
                        }
                    }
                    else {
                        sampleSize = extractor.readSampleData(buffer, 0);
                    }

					// End of input is queued as an empty buffer flagged END_OF_STREAM, and
					// doneDecode stops further input dequeues.
					if (sampleSize < 0) {
						codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						doneDecode = true;
					} else {
                        if (inputStream != null) {
                            // Raw ADTS frames carry no timestamps here, so each one is queued at
                            // time 0.
                            codec.queueInputBuffer(inIndex, 0, sampleSize, 0, 0);
                        }
                        else {
                            // The extractor's sample time is read before advance() moves on to the
                            // next sample.
                            long presentationTimeUs = extractor.getSampleTime();
                            codec.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0);
                            extractor.advance();
                        }
					}
				}
			}

			int outIndex = codec.dequeueOutputBuffer(info, 100);

			if (outIndex >= 0) {
				ByteBuffer buffer;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					buffer = outputBuffers[outIndex];
				} else {
					buffer = codec.getOutputBuffer(outIndex);
				}

				if (decodeBuffer.length < info.size) {
					decodeBuffer = new byte[info.size];
				}

				// Copy data from the output buffer to a storage array.
				buffer.get(decodeBuffer, 0, info.size);
				((Buffer) buffer).clear();

				// Empty output buffers, such as the EOS one, write nothing but are still released
				// back to the codec.
				if (info.size > 0) {
					if (resampling) {
						resampler.process(decodeBuffer, info.size);
						// Pass the raw output to the 'listener'
						listener.write(resampler.getOutput(), resampler.getOutputSize());
					} else {
						// Pass the raw output to the 'listener'
						listener.write(decodeBuffer, info.size);
					}
				}
				codec.releaseOutputBuffer(outIndex, false);
			}
			else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					outputBuffers = codec.getOutputBuffers();
				}
			}

			// info keeps the flags of the last dequeued output buffer, so the loop ends right
			// after the EOS buffer has been handled.
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				DebugLog.log("SoundFileLoader", "Decode EOS!");
				break;
			}
		}

		// Flushing pushes silence through the resampler so frames held back for its lookahead
		// reach the listener after the last decoded chunk.
		if (resampling) {
			resampler.flush();
			if (resampler.getOutputSize() > 0) {
				// Pass the raw output to the 'listener'
				listener.write(resampler.getOutput(), resampler.getOutputSize());
			}
		}

		// Cleanup
		extractor.release();
		// Nulled so nothing reuses the released extractor.
		extractor = null;

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            inputStream = null;
        }

		// The codec is stopped before release, and listener.finish() comes only after all writes.
		codec.stop();
		codec.release();
		codec = null;
		listener.finish();
		listener = null;
		resampler = null;
	}

    /**
     * probeSource runs first and sets uri, title and durationMs; the extractor is only created
     * when the retriever accepted the URI.
     */
    private boolean openSource(Context context, Uri uri) {
        try {
            if (!probeSource(context, uri))
                return false;

            // Create an extractor to scan/open the audio file
            extractor = new MediaExtractor();
            extractor.setDataSource(context, uri, null);
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Blocks the calling thread, polling each second until the download succeeds or fails or the
     * loader is stopped; returns null on failure.
     */
    private Uri downloadToUri(Context context, Uri uri) {
        DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        long id = manager.enqueue(request);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);

        boolean downloading = true;
        Uri downloadedUri = null;
        // stop() ends the wait too; the source then counts as not downloaded.
        while (downloading && running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            // The query is filtered by the enqueued id, so the first row holds this download's
            // status.
            Cursor cursor = manager.query(query);
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            cursor.moveToFirst();
            int status = cursor.getInt(statusIndex);

            // Paused, pending and running fall through to the same break and keep waiting.
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    // Ignore
                case DownloadManager.STATUS_PENDING:
                    // Ignore
                case DownloadManager.STATUS_RUNNING:
                    break;

                case DownloadManager.STATUS_SUCCESSFUL:
                    downloading = false;
                    // The local Uri of the finished file replaces the http one for the rest of the
                    // open sequence.
                    downloadedUri = manager.getUriForDownloadedFile(id);
                    break;

                case DownloadManager.STATUS_FAILED:
                    downloading = false;
                    downloadedUri = null;
                    break;
            }

            cursor.close();
        }

        return downloadedUri;
    }

    /**
     * Stores uri in the field that openCodec and resolveFileName use later. A RuntimeException
     * from setDataSource means the source is unreadable and yields false.
     */
    private boolean probeSource(Context context, Uri uri) {
        this.uri = uri;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        DebugLog.log("SoundFileLoader", "@@@A");

        // Retrieve track name and duration from media content provider
        try {
            retriever.setDataSource(context, uri);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }

        DebugLog.log("SoundFileLoader", "@@@B");

        readMetadata(retriever);

        DebugLog.log("SoundFileLoader", "@@@C");

        // Without a title tag, the resolved file name is used as the title.
        if (title == null) {
            title = resolveFileName(context, uri);
        }

        return true;
    }

	public void stop() {
		running = false;
		// Read once: the decode thread clears the field as it ends.
		Thread decodeThread = thread;
		try	{
			if (decodeThread != null) {
				// join waits for the decode thread's cleanup, including listener.finish(); if
				// interrupted, the field is left as it was.
				decodeThread.join();
				thread = null;
			}
		} catch (InterruptedException e) {
			// don't care
		}

	}

	/**
	 * Set the target output sample rate for sample rate conversion
	 */
	public void setTargetRate(int sampleRate) {
		// Read by openCodec on the decode thread, so it should be set before start().
		resampling = true;
		targetRate = sampleRate;
	}

	/**
	 * Start decoding on a new thread
	 */
	public void start(WaveFile listener, Context context, Uri uri) {
		this.listener = listener;
        extractor = null;

		// Start a new thread for decoding
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
                Uri keptUri = uri;

                // http sources are downloaded first via DownloadManager
                boolean openStat = true;
                // Only the exact scheme "http" is downloaded first; other schemes go straight to
                // openSource.
                if (keptUri.getScheme().equals("http")) {
                    keptUri = downloadToUri(context, keptUri);
                    openStat = (keptUri != null);
                }

				if (openStat) {
                    // open source
                    openStat = openSource(context, keptUri);
                }

				if (openStat) {
                    // open codec
                    openStat = openCodec(context);
                }

				AudioFileLoader.this.listener.setOpened(openStat);

				if (openStat) {
					// decode loop
                    try {
                        decodeLoop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AudioFileLoader.this.listener.setFailed(true);
                    }
				}
				// Cleared on every exit from the thread.
				thread = null;
			}
		}, "DecodeThread");
		thread.start();
	}
}
