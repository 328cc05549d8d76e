/*
 * Stand-in for the MP3Recorder library (microphone + native LAME encoder): start() creates the
 * target file and, on a thread, writes into it what the platform's AudioRecord gives (44.1 kHz,
 * mono, 16-bit), as raw PCM: there is no MP3 encoder, whatever the file is named. stop() ends the
 * recording and returns when the file is complete.
 */
package com.czt.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Recorder {
    private static final Logger logger = Logger.getLogger(MP3Recorder.class);
    private static final int SAMPLE_RATE = 44100;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;

    private final File file;
    private volatile boolean recording;
    private Thread thread;

    public MP3Recorder(File file) {
        this.file = file;
    }

    /** Throws IOException when the file can't be created or the microphone can't be opened. */
    public void start() throws IOException {
        if (recording)
            return;
        final FileOutputStream out = new FileOutputStream(file);
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            if (audioRecord != null)
                audioRecord.release();
            out.close();
            throw new IOException("microphone unavailable", e);
        }
        final AudioRecord record = audioRecord;
        final byte[] buffer = new byte[bufferSize];
        recording = true;
        thread = new Thread("MP3Recorder") {
            @Override
            public void run() {
                long started = System.nanoTime();
                long written = 0;
                try {
                    while (recording) {
                        int n = record.read(buffer, 0, buffer.length);
                        if (n < 0)
                            break;
                        out.write(buffer, 0, n);
                        written += n;
                        // read() blocks at the sample rate on a device; keep to it where it doesn't
                        long ahead = written * 1000 / BYTES_PER_SECOND - (System.nanoTime() - started) / 1000000;
                        if (ahead > 0)
                            Thread.sleep(ahead);
                    }
                } catch (InterruptedException e) {
                    // stop()
                } catch (IOException e) {
                    logger.error("recording into " + file, e);
                } finally {
                    recording = false;
                    record.stop();
                    record.release();
                    try {
                        out.close();
                    } catch (IOException e) {
                        logger.error("closing " + file, e);
                    }
                }
            }
        };
        thread.start();
    }

    public void stop() {
        recording = false;
        Thread t = thread;
        if (t == null)
            return;
        thread = null;
        t.interrupt();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** True when not recording. */
    public boolean isPausing() {
        return !recording;
    }
}
