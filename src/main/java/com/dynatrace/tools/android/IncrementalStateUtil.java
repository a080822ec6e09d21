/*
 * Saves and restores one state object per file with Java serialization. A store replaces any
 * earlier file, and a read requires that file to exist, so callers must store before they read.
 */
package com.dynatrace.tools.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("Slf4jConstantLogMessage")
public final class IncrementalStateUtil {

    private static final Logger logger = LoggerFactory.getLogger("IncrementalStateUtil");

    private IncrementalStateUtil(){ }

    @SuppressWarnings("unchecked")
    public static <T> T readIncrementalState(Path stateFile) throws IOException {
        if (!Files.exists(stateFile)) {
            throw new FileNotFoundException("Unable to find incremental state storage " + stateFile.toString());
        }
        try (InputStream inputStream = Files.newInputStream(stateFile);
             ObjectInputStream objectInputStream = new ObjectInputStream(inputStream)) {
            // The cast is unchecked: if the stored object has a different type, the
            // ClassCastException only appears where the caller uses the result.
            return (T) objectInputStream.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("can't read incremental state information");
        }
    }

    public static <T> void storeIncrementalState(Path stateFile, T incrementalState) throws IOException {
        logger.debug("Store incremental state into file " + stateFile.toString());
        Files.deleteIfExists(stateFile);
        // toAbsolutePath guarantees a parent even for a bare name such as "transform.ser", so any
        // missing directories are created first.
        Files.createDirectories(stateFile.toAbsolutePath().getParent());
        Files.createFile(stateFile);
        try (OutputStream outputStream = Files.newOutputStream(stateFile);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream)) {
            objectOutputStream.writeObject(incrementalState);
            objectOutputStream.flush();
        }
    }

}
