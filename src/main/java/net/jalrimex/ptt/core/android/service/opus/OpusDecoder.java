/*
 * Wraps a native Opus decoder handle: create obtains it for a given sample rate and channel count,
 * decode passes packets through it, and release frees it. The handle field is the only state, and
 * zero marks it released, so decode calls made after release fail without reaching native code.
 * decodeToByteArray builds on decode and turns the decoded samples into little-endian 16-bit PCM
 * bytes.
 */
package net.jalrimex.ptt.core.android.service.opus;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.jalrimex.ptt.core.codec.PttAudioDecoder;

/**
 * JNI-backed implementation of {@link PttAudioDecoder} using the native
 * {@code opus_jni} library.
 */
public class OpusDecoder implements PttAudioDecoder
{
	private static final String TAG = "OpusDecoder";

	static {
		// A load failure is only logged, so the class still initializes and the first native call
		// then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("opus_jni");
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Failed to load opus_jni", e);
		}
	}

	public static final int SAMPLE_RATE = 8000;
	public static final int CHANNELS = 1;

	// Max samples per packet in the short[]-output path (20 ms at 8 kHz).
	public static final int MAX_FRAME_SAMPLES = 160;

	private long nativeHandle;  // native decoder handle; 0 once released

	public static OpusDecoder create(int sampleRate, int channels) {
		OpusDecoder d = new OpusDecoder();
		// The handle is stored without a check, so a zero result leaves the decoder reporting
		// itself as released.
		d.nativeHandle = nativeCreate(sampleRate, channels);
		return d;
	}

	@Override
	public int decode(byte[] opusData, int offset, int length,
					  short[] pcmOut, int pcmOffset, int maxFrameSize,
					  boolean fec) {
		// Returns -1 after release; otherwise the native result is passed back unchanged.
		if (nativeHandle == 0) return -1;
		return nativeDecode(nativeHandle, opusData, offset, length,
							pcmOut, pcmOffset, maxFrameSize, fec);
	}

	@Override
	public byte[] decodeToByteArray(byte[] opusData, boolean fec) {
		if (opusData == null || opusData.length == 0) return null;
		// The output is capped at MAX_FRAME_SAMPLES samples per packet, and a zero or negative
		// decode result yields null.
		short[] pcm = new short[MAX_FRAME_SAMPLES];
		int decoded = decode(opusData, 0, opusData.length, pcm, 0, MAX_FRAME_SAMPLES, fec);
		if (decoded <= 0) return null;

		// Two bytes per sample, low byte first: 160 decoded samples become 320 bytes.
		byte[] pcmBytes = new byte[decoded * 2];
		ByteBuffer.wrap(pcmBytes)
				.order(ByteOrder.LITTLE_ENDIAN)
				.asShortBuffer()
				.put(pcm, 0, decoded);
		return pcmBytes;
	}

	@Override
	public void release() {
		// The zero check makes a second release a no-op instead of freeing the same native handle
		// twice.
		if (nativeHandle != 0) {
			nativeRelease(nativeHandle);
			nativeHandle = 0;
		}
	}

	@Override
	public boolean isReleased() {
		return nativeHandle == 0;
	}

	private static native long nativeCreate(int sampleRate, int channels);
	private static native int  nativeDecode(long handle, byte[] opusData, int offset, int length,
											short[] pcm, int pcmOffset, int maxFrameSize, boolean fec);
	private static native void nativeRelease(long handle);
}
