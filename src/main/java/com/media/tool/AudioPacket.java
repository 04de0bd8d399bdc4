package com.media.tool;

/**
 * metadata stays false unless the three-argument constructor sets it.
 */
final class AudioPacket {
	byte[] data;
	int timestamp;
	boolean metadata = false;

	AudioPacket(byte[] data, int timestamp) {
		this.data = data;
		this.timestamp = timestamp;
	}

	AudioPacket(byte[] data, int timestamp, boolean metadata) {
		this.metadata = metadata;
		this.data = data;
		this.timestamp = timestamp;
	}
}
