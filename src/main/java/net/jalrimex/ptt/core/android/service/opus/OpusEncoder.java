/*
 * Wraps a native Opus encoder handle: create builds it with the given rate, channel count and the
 * APPLICATION mode, encode turns a frame of 16-bit samples into a packet, setDtx switches the
 * native DTX option, and release frees it. The handle is the only state, and zero marks it
 * released; after that, encode returns null and setDtx does nothing.
 */
package net.jalrimex.ptt.core.android.service.opus;

import android.util.Log;

import net.jalrimex.ptt.core.codec.PttAudioEncoder;

/**
 * JNI-backed implementation of {@link PttAudioEncoder} using the native
 * {@code opus_jni} library.
 *
 * Thread-safety: this class is NOT thread-safe.
 */
public class OpusEncoder implements PttAudioEncoder
{
	private static final String TAG = "OpusEncoder";

	static {
		// A failed load is only logged, so the later native calls throw UnsatisfiedLinkError.
		try {
			System.loadLibrary("opus_jni");
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Failed to load opus_jni", e);
		}
	}

	public static final int SAMPLE_RATE = 8000;
	public static final int CHANNELS = 1;
	public static final int FRAME_SIZE_SAMPLES = 160;  // 20 ms at 8000 Hz

	// Opus application mode passed to the native encoder.
	public static final int APPLICATION = 2048;

	private long nativeHandle;  // native encoder handle; 0 once released

	public static OpusEncoder create(int sampleRate, int channels) {
		OpusEncoder e = new OpusEncoder();
		// The handle is not checked, so a zero from nativeCreate leaves the encoder reporting
		// itself as released.
		e.nativeHandle = nativeCreate(sampleRate, channels, APPLICATION);
		return e;
	}

	@Override
	public byte[] encode(short[] frame, int frameOffset, int maxFrameSize) {
		// Returns null after release; otherwise the native result is returned unchanged.
		if (nativeHandle == 0) return null;
		return nativeEncode(nativeHandle, frame, frameOffset, maxFrameSize);
	}

	@Override
	public void setDtx(boolean enabled) {
		if (nativeHandle != 0) {
			nativeSetDtx(nativeHandle, enabled);
		}
	}

	@Override
	public void release() {
		// The zero check keeps repeated release calls from freeing the same handle twice.
		if (nativeHandle != 0) {
			nativeRelease(nativeHandle);
			nativeHandle = 0;
		}
	}

	@Override
	public boolean isReleased() {
		return nativeHandle == 0;
	}

	private static native long nativeCreate(int sampleRate, int channels, int application);
	private static native byte[] nativeEncode(long handle, short[] frame, int offset, int maxFrames);
	private static native void nativeSetDtx(long handle, boolean enabled);
	private static native void nativeRelease(long handle);
}
