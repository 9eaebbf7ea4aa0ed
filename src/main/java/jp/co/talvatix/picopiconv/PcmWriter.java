/*
 * Writes equal-size byte frames to a file under the app's cache directory on a background thread.
 * write copies each frame into one of four ring-buffer slots and notifies. drainLoop, started by
 * the constructor, waits while nothing is pending, then writes the filled slots in order and frees
 * each one. When all four slots are full, write spins with 1 ms sleeps until the writer frees one;
 * close spins the same way until the ring is empty, then stops the loop, joins the thread and
 * closes the file. write must not run on two threads at once, because the slot copy happens
 * outside the lock.
 */
package jp.co.talvatix.picopiconv;

import android.content.Context;

import app.util.DebugLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PcmWriter {

    private Thread writerThread;
    private OutputStream output;

    private byte[][] frames;
    private volatile boolean running;
    private int frameSize;

    // ring buffer
    private int writeIndex;
    private int readIndex;
    /**
     * Count of filled slots, from 0 to 4. It changes only in the synchronized advance methods
     * because both threads update it, and it is volatile so that the spin loops outside the lock
     * see progress.
     */
    private volatile int pending;

    public PcmWriter(Context context, String dest, int frameSize) {
        try {
            output = new FileOutputStream(context.getCacheDir() + "/" + dest);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.frameSize = frameSize;
        // Four slots of frameSize bytes each; write copies exactly frameSize bytes, so a shorter
        // chunk makes arraycopy throw.
        frames = new byte[4][frameSize];
        writeIndex = 0;
        readIndex = 0;
        pending = 0;
        running = true;
        writerThread = new Thread(new Runnable() {
            public void run() {
                drainLoop();
            }
        });
        writerThread.start();
    }

    private synchronized void advanceWrite() {
        writeIndex = (writeIndex + 1) % 4;
        pending++;
    }

    private synchronized void advanceRead() {
        readIndex = (readIndex + 1) % 4;
        pending--;
    }

    /**
     * Sleeps until notified while running with nothing pending, then writes every pending frame in
     * order, each write followed by freeing its slot.
     */
    private void drainLoop() {
        while (running) {
            try {
                synchronized (this) {
                    // The check and the wait hold the same lock that advanceWrite and notify take,
                    // so a frame added between them cannot be missed.
                    if (running && pending == 0) this.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (pending > 0) {
                try {
                    output.write(frames[readIndex]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                advanceRead();
            }
        }
    }

    public void close() {
        while (pending > 0) {
            synchronized (this) {
                this.notify();
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cleared only after the ring drains, so the loop exits with every frame written.
        running = false;
        try {
            synchronized (this) {
                this.notify();
            }
            writerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        output = null;
        writerThread = null;
    }

    public void write(byte[] chunk) {

        DebugLog.assertTrue(chunk.length == frameSize);

        while (pending >= 4) {
            synchronized (this) {
                this.notify();
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.arraycopy(chunk, 0, frames[writeIndex], 0, frameSize);
        advanceWrite();
        synchronized (this) {
            this.notify();
        }
    }
}
