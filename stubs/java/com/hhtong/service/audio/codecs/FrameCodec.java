// Stand-in for the native codecs of the hhtong audio library, which is not available as a
// package here: it keeps each codec's real framing but not its real coding.
package com.hhtong.service.audio.codecs;

/**
 * Framing stand-in: encode keeps the high byte of evenly spaced samples of a frame, decode
 * spreads each byte back over its samples.
 */
abstract class FrameCodec {
	private final int mSamples;
	private final int mBytes;

	FrameCodec(int samples, int bytes) {
		mSamples = samples;
		mBytes = bytes;
	}

	public void deInitEncoder() {
	}

	public void initDecoder() {
	}

	public void deInitDecoder() {
	}

	/**
	 * Encodes one frame of pcm into out; returns the number of bytes written.
	 */
	public int encode(short[] pcm, byte[] out) {
		for (int i = 0; i < mBytes; i++) {
			out[i] = (byte) (pcm[i * mSamples / mBytes] >> 8);
		}
		return mBytes;
	}

	/**
	 * Decodes one frame of in into pcm; returns the number of samples written.
	 */
	public int decode(byte[] in, short[] pcm) {
		for (int i = 0; i < mSamples; i++) {
			pcm[i] = (short) (in[i * mBytes / mSamples] << 8);
		}
		return mSamples;
	}
}
