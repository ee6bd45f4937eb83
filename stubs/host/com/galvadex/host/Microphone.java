/*
 * Stand-in for the microphone: Robolectric hears no sound, so ShadowAudioRecord's source is fed
 * from the sample soundtrack (16-bit mono 44100 Hz, made by stubs/sl's tool) at real-time pace, as
 * if the movie were at the given offset when the app began to listen; or silence when no soundtrack
 * is given.
 */
package com.galvadex.host;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Microphone implements ShadowAudioRecord.AudioRecordSource {

    public static final File SOUNDTRACK = new File("target/native/tearsofsteel.pcm");
    private static final int BYTES_PER_SECOND = 44100 * 2;

    private final byte[] sound;
    private long start = -1;
    private final long offset;
    private long position;

    private Microphone(byte[] sound, int offsetSeconds) {
        this.sound = sound;
        this.offset = (long) offsetSeconds * BYTES_PER_SECOND;
        this.position = offset;
    }

    /** Plays the soundtrack from offsetSeconds, or silence when soundtrack is null. */
    public static void play(File soundtrack, int offsetSeconds) throws IOException {
        ShadowAudioRecord.setSource(new Microphone(soundtrack == null ? new byte[0] : Files.readAllBytes(soundtrack.toPath()), offsetSeconds));
    }

    @Override
    public synchronized int readInByteArray(byte[] buffer, int off, int size, boolean isBlocking) {
        if (start < 0) {
            start = System.nanoTime();
        }
        long now = offset + (System.nanoTime() - start) / 1_000_000 * BYTES_PER_SECOND / 1000 / 2 * 2;
        // the movie went on while nobody listened
        position = Math.max(position, now - size);
        try {
            Thread.sleep(Math.max(0, (position + size - now) * 1000 / BYTES_PER_SECOND));
        } catch (InterruptedException e) {
            return 0;
        }
        for (int i = 0; i < size; i++) {
            buffer[off + i] = position + i < sound.length ? sound[(int) (position + i)] : 0;
        }
        position += size;
        return size;
    }
}
