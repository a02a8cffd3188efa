package com.zalrorio.documentscanner.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Text helpers: dates for the document list, the header key of a name, and the ';'-separated
 * path list kept in preferences (KEY_SAVED_SIGNATURES).
 */
public final class StringUtils {

    private static final String PATH_SEPARATOR = ";";

    private StringUtils() {
    }

    /**
     * Splits a stored path list, for example "/a/1.png;/a/2.png;", into its paths. Blank pieces
     * are skipped. The list is new and can be changed.
     */
    public static List<String> parsePath(String encodedPaths) {
        List<String> paths = new ArrayList<>();
        if (encodedPaths == null) {
            return paths;
        }
        for (String path : encodedPaths.split(PATH_SEPARATOR)) {
            if (!path.trim().isEmpty()) {
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * Joins paths as parsePath reads them: each path followed by ';'. Null entries are left out.
     */
    public static String encodePaths(List<String> paths) {
        StringBuilder sb = new StringBuilder();
        for (String path : paths) {
            if (path != null) {
                sb.append(path).append(PATH_SEPARATOR);
            }
        }
        return sb.toString();
    }

    /**
     * The list header of a name when sorting by name: its first character in upper case, so
     * names that differ only in case share a header. An empty name gives "#".
     */
    public static String getHeaderChar(String name) {
        if (name == null || name.isEmpty()) {
            return "#";
        }
        return name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
    }

    /**
     * For example 05/03/2024.
     */
    public static String toDateString(long timeMillis) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(timeMillis));
    }

    /**
     * For example 05/03/2024 14:07.
     */
    public static String toDateHourString(long timeMillis) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(timeMillis));
    }
}
