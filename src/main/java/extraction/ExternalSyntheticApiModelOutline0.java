/*
 * Each factory only builds and returns the exception and nothing here throws it, so callers must
 * throw the returned object themselves.
 */
package extraction;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.NoSuchFileException;

/**
 * Static factories around java.nio.file exception constructors; the noOp variants have empty
 * bodies.
 */
public final class ExternalSyntheticApiModelOutline0 {
    public static FileSystemException newFileSystemException(String file) {
        return new FileSystemException(file);
    }

    /**
     * Passes the path, the second path and the reason straight to the JDK constructor, which
     * accepts null for the last two.
     */
    public static FileSystemException newFileSystemException(String file, String other, String reason) {
        return new FileSystemException(file, other, reason);
    }

    public static void noOp() {
    }

    public static void noOp1() {
    }

    public static void noOp2() {
    }

    public static FileSystemLoopException newFileSystemLoopException(String file) {
        return new FileSystemLoopException(file);
    }

    public static NoSuchFileException newNoSuchFileException(String file, String other, String reason) {
        return new NoSuchFileException(file, other, reason);
    }
}
