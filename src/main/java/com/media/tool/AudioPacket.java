package com.media.tool;

/**
 * keyFrame stays false unless the three-argument constructor sets it.
 */
final class AudioPacket {
	byte[] data;
	int timestamp;
	boolean keyFrame = false;

	AudioPacket(byte[] data, int timestamp) {
		this.data = data;
		this.timestamp = timestamp;
	}

	AudioPacket(byte[] data, int timestamp, boolean keyFrame) {
		this.keyFrame = keyFrame;
		this.data = data;
		this.timestamp = timestamp;
	}
}
