package com.talrotra.videoplayer.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * File name helpers. A private (hidden) video's name is "." + PRIVATE_MARKER + its real name.
 */
public class FileUtils {
    public static final String PRIVATE_MARKER = "#vvuu#";

    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "3gp", "asf", "avi", "flv", "m4v", "mkv", "mov", "mp4", "mpeg", "mpg", "rm", "rmvb", "ts", "webm", "wmv"));

    public static boolean isVideoFile(String name) {
        return VIDEO_EXTENSIONS.contains(getExtension(name).toLowerCase(Locale.US));
    }

    /**
     * For example 500 gives "500 B" and 1536 gives "1.5 KB".
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * The name without its extension: "clip.mp4" gives "clip", "clip" stays "clip".
     */
    public static String getBaseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The text after the last dot, or "" when there is none.
     */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    /**
     * The private name of a file, or "" for an empty name or one that is private already.
     */
    public static String encodeName(String name) {
        if (name.equals("") || !decodeName(name).equals("")) {
            return "";
        }
        return "." + PRIVATE_MARKER + name;
    }

    /**
     * The real name behind a private name, or "" when the name is not private.
     */
    public static String decodeName(String name) {
        if (!name.startsWith("." + PRIVATE_MARKER)) {
            return "";
        }
        return name.substring(PRIVATE_MARKER.length() + 1);
    }
}
