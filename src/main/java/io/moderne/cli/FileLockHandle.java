package io.moderne.cli;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jspecify.annotations.Nullable;

/**
 * A lock on a lock file, held until {@link #close()}, that excludes both other processes (an OS
 * file lock) and other threads of this process (an in-process read/write lock per file, since the
 * OS lock is held per process).
 * <p>
 * Shared holders exclude exclusive holders but not each other.
 */
public final class FileLockHandle implements AutoCloseable {
    /**
     * Keyed by the absolute normalized path, so different spellings of one file share its locks.
     * Entries are never removed.
     */
    private static final Map<Path, SharedFile> FILES = new ConcurrentHashMap<>();

    private final SharedFile file;
    private final Lock threadLock;
    private final boolean shared;
    /**
     * Guarded by the synchronized close(), so a second close sees it set and does nothing.
     */
    private boolean closed;

    private FileLockHandle(SharedFile file, Lock threadLock, boolean shared) {
        this.file = file;
        this.threadLock = threadLock;
        this.shared = shared;
    }

    /**
     * Blocks until the exclusive lock is held.
     */
    public static FileLockHandle acquireExclusive(Path lockFile) {
        SharedFile file = sharedFile(lockFile);
        Lock threadLock = file.rw.writeLock();
        // The thread lock comes before the OS lock and is released if the OS step throws, so a
        // failed acquire leaves nothing held.
        threadLock.lock();
        try {
            file.lockOs(false, true);
        } catch (RuntimeException e) {
            threadLock.unlock();
            throw e;
        }
        return new FileLockHandle(file, threadLock, false);
    }

    /**
     * @return The exclusive lock, or null when another thread or process holds the lock now.
     */
    public static @Nullable FileLockHandle tryAcquireExclusive(Path lockFile) {
        SharedFile file = sharedFile(lockFile);
        Lock threadLock = file.rw.writeLock();
        // Returns at once, without waiting, if any thread of this process holds the file.
        if (!threadLock.tryLock()) {
            return null;
        }
        try {
            // False means the OS lock was not granted at once, or this JVM already holds an
            // overlapping lock on the file.
            if (!file.lockOs(false, false)) {
                threadLock.unlock();
                return null;
            }
        } catch (RuntimeException e) {
            threadLock.unlock();
            throw e;
        }
        return new FileLockHandle(file, threadLock, false);
    }

    /**
     * Blocks until a shared lock is held.
     */
    public static FileLockHandle acquireShared(Path lockFile) {
        SharedFile file = sharedFile(lockFile);
        Lock threadLock = file.rw.readLock();
        threadLock.lock();
        try {
            file.lockOs(true, true);
        } catch (RuntimeException e) {
            threadLock.unlock();
            throw e;
        }
        return new FileLockHandle(file, threadLock, true);
    }

    private static SharedFile sharedFile(Path lockFile) {
        // computeIfAbsent makes all threads share one SharedFile per path.
        return FILES.computeIfAbsent(lockFile.toAbsolutePath().normalize(), SharedFile::new);
    }

    /**
     * Releases the lock; closing twice does nothing.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            // The OS lock is released before the thread lock, so no other thread of this process
            // can take its turn while the OS lock is still held.
            file.unlockOs(shared);
        } finally {
            threadLock.unlock();
        }
    }

    /**
     * The OS lock of one lock file. Shared holders of this process share one OS lock, counted.
     */
    private static final class SharedFile {
        final Path path;
        final ReentrantReadWriteLock rw = new ReentrantReadWriteLock();
        @Nullable FileChannel channel;
        @Nullable FileLock osLock;
        /**
         * The number of shared handles of this process on the one OS lock. An exclusive holder
         * always leaves it at 1.
         */
        int holders;

        SharedFile(Path path) {
            this.path = path;
        }

        synchronized boolean lockOs(boolean shared, boolean wait) {
            if (osLock != null) {
                // Only shared holders can meet an existing OS lock here: the thread lock keeps
                // exclusive holders apart from everyone else.
                holders++;
                return true;
            }
            try {
                Path parent = path.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                // The channel is opened for both read and write, because a shared lock needs a
                // readable channel and an exclusive lock a writable one.
                FileChannel ch = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        StandardOpenOption.READ);
                FileLock lock;
                try {
                    // Locks the range from 0 to Long.MAX_VALUE, which covers the whole file even
                    // if it grows.
                    lock = wait ? ch.lock(0, Long.MAX_VALUE, shared) : ch.tryLock(0, Long.MAX_VALUE, shared);
                } catch (OverlappingFileLockException e) {
                    // Thrown when this JVM already holds an overlapping lock on the file through
                    // another channel; treated as not acquired.
                    lock = null;
                }
                if (lock == null) {
                    ch.close();
                    return false;
                }
                channel = ch;
                osLock = lock;
                holders = 1;
                return true;
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to lock " + path, e);
            }
        }

        synchronized void unlockOs(boolean shared) {
            // The OS lock and its channel stay open until the last holder leaves.
            if (--holders > 0) {
                return;
            }
            try {
                if (osLock != null) {
                    osLock.release();
                }
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to release lock " + path, e);
            } finally {
                // State is reset even when release or close fails, so the next lockOs opens a
                // fresh channel.
                osLock = null;
                channel = null;
                holders = 0;
            }
        }
    }
}
