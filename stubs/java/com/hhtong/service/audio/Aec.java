// Stand-in for the native echo canceller of the hhtong audio library, which is not available
// as a package here; it does no echo cancellation.
package com.hhtong.service.audio;

/**
 * Echo canceller shared by the capture and playback threads of one call. This stand-in passes
 * the near-end audio through unchanged.
 */
public class Aec {
	public void initAec() {
	}

	public void freeAec() {
	}

	/**
	 * Copies in to out; delayMs is the estimated playback delay and is ignored here.
	 */
	public void process(short[] in, short[] out, int delayMs) {
		if (in != out) {
			System.arraycopy(in, 0, out, 0, in.length);
		}
	}

	/**
	 * Takes a copy of the far-end (played) audio; ignored here.
	 */
	public void bufferFarend(short[] farend) {
	}
}
