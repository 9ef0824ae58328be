// Stand-in for the native AMR-NB codec of the hhtong audio library, which is not available as a
// package here; it keeps the real framing (160 samples <-> 13 bytes) but not the real coding.
package com.hhtong.service.audio.codecs;

public class AMRNB extends FrameCodec {
	public AMRNB() {
		super(160, 13);
	}

	public void initEncoder(int mode) {
	}
}
