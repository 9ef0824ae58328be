// Stand-in for the native G.729 codec of the hhtong audio library, which is not available as a
// package here; it keeps the real framing (80 samples <-> 10 bytes) but not the real coding.
package com.hhtong.service.audio.codecs;

public class G729Codec extends FrameCodec {
	public G729Codec() {
		super(80, 10);
	}

	public void initEncoder() {
	}
}
