// Stand-in for MP3Recorder (com.czt.mp3recorder): the microphone is a device, so "recording" writes silent MPEG-1 Layer III frames
// (32 kbit/s, 44.1 kHz, mono) into the given file, as many as the elapsed time needs; the microphone hears nothing.
package com.czt.mp3recorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Recorder {
    private static final int MAX_VOLUME = 2000;
    /** 1152 samples at 44100 Hz per frame, 144 * 32000 / 44100 = 104 bytes each. */
    private static final double FRAME_MILLIS = 1152 * 1000.0 / 44100;
    private static final byte[] SILENT_FRAME = new byte[104];

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x10;
        SILENT_FRAME[3] = (byte) 0xC0;
    }

    private final File file;
    private FileOutputStream out;
    private Thread thread;
    private volatile boolean recording;
    private long startTime;
    private long framesWritten;

    public MP3Recorder(File file) {
        this.file = file;
    }

    public void start() throws IOException {
        if (recording) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        out = new FileOutputStream(file);
        startTime = System.currentTimeMillis();
        framesWritten = 0;
        recording = true;
        thread = new Thread(() -> {
            while (recording) {
                writeDueFrames();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "MP3Recorder");
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized void writeDueFrames() {
        if (out == null) {
            return;
        }
        long due = (long) ((System.currentTimeMillis() - startTime) / FRAME_MILLIS);
        try {
            for (; framesWritten < due; framesWritten++) {
                out.write(SILENT_FRAME);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        recording = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        writeDueFrames();
        synchronized (this) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                out = null;
            }
        }
    }

    public int getRealVolume() {
        return 0;
    }

    public int getMaxVolume() {
        return MAX_VOLUME;
    }
}
