package dev.gartetec.modernwatchdog.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class HashUtil {

    /** Given in place of a hash when a file or folder can't be read. */
    private static final String UNREADABLE = "unreadable";

    private HashUtil() {
    }

    /**
     * Hashes a mod or texture pack: the first 16 lowercase hex characters of a SHA-256 digest. A file
     * is digested by its bytes; a folder by every file beneath it, in the order of their paths
     * relative to it (with "/" separators), each path followed by the file's bytes, so the same
     * folder gives the same hash on any machine.
     * @param file the file or folder to hash
     * @return the 16 character hash, or "unreadable" when it can't be read (the error is logged)
     */
    public static String getShortSha256Hash(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            Path root = file.toPath();
            if (file.isDirectory()) {
                List<Path> files;
                try (Stream<Path> walk = Files.walk(root)) {
                    files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
                }
                files.sort((a, b) -> relativeName(root, a).compareTo(relativeName(root, b)));
                for (Path path : files) {
                    digest.update(relativeName(root, path).getBytes(StandardCharsets.UTF_8));
                    digest.update(Files.readAllBytes(path));
                }
            } else {
                digest.update(Files.readAllBytes(root));
            }
            return HexFormat.of().formatHex(digest.digest()).substring(0, 16);
        } catch (IOException | UncheckedIOException | NoSuchAlgorithmException e) {
            ModReference.LOGGER.warn("Could not hash {}", file.getName(), e);
            return UNREADABLE;
        }
    }

    private static String relativeName(Path root, Path path) {
        return root.relativize(path).toString().replace(File.separatorChar, '/');
    }
}
