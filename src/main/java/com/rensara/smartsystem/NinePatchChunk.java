/*
 * Parses a serialized nine-patch chunk byte array into padding, stretch-division offsets and color
 * values. fromBytes reads in native byte order: a nonzero lead byte, three count bytes, two
 * skipped ints, four padding ints, one skipped int, then the x divs, y divs and colors in that
 * order. checkDivCount rejects the chunk before any arrays are filled.
 */
package com.rensara.smartsystem;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 9图处理类
 * @Description: NinePatchChunk
 * @Class: NinePatchChunk
 *
 */
class NinePatchChunk {

	public Rect padding;
	public int[] xDivs;
	public int[] yDivs;
	public int[] colors;
	
	public NinePatchChunk() {
		padding = new Rect();
	}

	public static NinePatchChunk fromBytes(byte[] chunk_data) {
		ByteBuffer buffer = ByteBuffer.wrap(chunk_data).order(ByteOrder.nativeOrder());
		// A zero first byte yields null rather than a chunk, so callers must handle null.
		if (buffer.get() == 0) {
			return null;
		}
		
		NinePatchChunk chunk = new NinePatchChunk();
		// Counts are signed bytes, so a stored count above 127 reads as negative and array
		// creation throws NegativeArraySizeException.
		chunk.xDivs = new int[buffer.get()];
		chunk.yDivs = new int[buffer.get()];
		chunk.colors = new int[buffer.get()];
		
		checkDivCount(chunk.xDivs.length);
		checkDivCount(chunk.yDivs.length);
		
		buffer.getInt(); // skip
		buffer.getInt(); // skip
		
		// 读取内边距
		chunk.padding.left = buffer.getInt();
		chunk.padding.right = buffer.getInt();
		chunk.padding.top = buffer.getInt();
		chunk.padding.bottom = buffer.getInt();
		
		buffer.getInt(); // skip
		
		readDivs(chunk.xDivs, buffer);
		readDivs(chunk.yDivs, buffer);
		readDivs(chunk.colors, buffer);
		
		return chunk;
	}
	
	private static void checkDivCount(int length) {
		// Divs come in start/end pairs, so a count of 3 or 0 throws while 4 passes.
		if (length == 0 || (length & 0x01) != 0) {
			throw new RuntimeException("invalid nine-patch: " + length);
		}
	}

	private static void readDivs(int[] out, ByteBuffer buffer) {
		int size = out.length;
		for (int i = 0; i < size; ++i) {
			out[i] = buffer.getInt();
		}
	}
}
