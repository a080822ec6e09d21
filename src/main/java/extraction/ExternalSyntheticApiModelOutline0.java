package extraction;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.NoSuchFileException;

/**
 * Static factories around java.nio.file exception constructors; the no-argument m variants have
 * empty bodies.
 */
public final /* synthetic */ class ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    public static /* synthetic */ FileSystemException m(String str, String str2, String str3) {
        return new FileSystemException(str, str2, str3);
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }

    public static /* synthetic */ FileSystemLoopException m_4(String str) {
        return new FileSystemLoopException(str);
    }

    public static /* synthetic */ NoSuchFileException m_5(String str, String str2, String str3) {
        return new NoSuchFileException(str, str2, str3);
    }
}
