/*
 * Pins down the FileUtils name helpers: private-name encoding, splitting at the last dot, spotting
 * videos by extension and formatting byte counts.
 */
package com.talrotra.videoplayer.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The name rules that the video pages rest on. */
public class FileUtilsTest {

    @Test
    public void privateNamesRoundTripAndOthersGiveEmpty() {
        // Decoding strips only the leading prefix, so a name holding #vvuu# in its middle survives
        // the round trip.
        assertEquals(".#vvuu#clip.mp4", FileUtils.encodeName("clip.mp4"));
        assertEquals("clip.mp4", FileUtils.decodeName(FileUtils.encodeName("clip.mp4")));
        assertEquals("a#vvuu#b.mp4", FileUtils.decodeName(FileUtils.encodeName("a#vvuu#b.mp4")));
        // Empty or already encoded input gives an empty string, as does decoding any name without
        // the prefix, even one starting with a dot.
        assertEquals("", FileUtils.encodeName(""));
        assertEquals("", FileUtils.encodeName(".#vvuu#clip.mp4"));
        assertEquals("", FileUtils.decodeName("clip.mp4"));
        assertEquals("", FileUtils.decodeName(".clip.mp4"));
    }

    @Test
    public void baseNameAndExtensionSplitAtTheLastDot() {
        // A name with no dot keeps all of itself as its base name and has an empty extension.
        assertEquals("my.trip", FileUtils.getBaseName("my.trip.mp4"));
        assertEquals("mp4", FileUtils.getExtension("my.trip.mp4"));
        assertEquals("clip", FileUtils.getBaseName("clip"));
        assertEquals("", FileUtils.getExtension("clip"));
    }

    @Test
    public void videoFilesGoByExtensionInAnyCase() {
        assertTrue(FileUtils.isVideoFile("A.MKV"));
        assertTrue(FileUtils.isVideoFile("b.3gp"));
        assertFalse(FileUtils.isVideoFile("notes.txt"));
        // A bare mp4 has no dot, so it has no extension and is not a video.
        assertFalse(FileUtils.isVideoFile("mp4"));
    }

    @Test
    public void sizesUseTheLargestFittingUnit() {
        assertEquals("0 B", FileUtils.formatSize(0));
        assertEquals("1023 B", FileUtils.formatSize(1023));
        // 1536 / 1024 gives 1.5, shown with one decimal; below 1024 the count stays in whole
        // bytes.
        assertEquals("1.5 KB", FileUtils.formatSize(1536));
        assertEquals("5.0 MB", FileUtils.formatSize(5L * 1024 * 1024));
        assertEquals("2.0 GB", FileUtils.formatSize(2L * 1024 * 1024 * 1024));
    }
}
