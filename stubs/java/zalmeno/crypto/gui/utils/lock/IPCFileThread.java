// Stand-in for the GUI library's IPCFileThread: one running instance holds the lock file; a later
// launch leaves its arguments in the IPC file, which the running instance's thread picks up.
package zalmeno.crypto.gui.utils.lock;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class IPCFileThread extends Thread {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(IPCFileThread.class.getName());
    private static final long POLL_MILLIS = 200;

    // Held for the life of the process: the lock lasts as long as its channel is open.
    private final FileLock lock;
    private final Path ipcFile;
    private volatile Consumer<String[]> behaviour;

    private IPCFileThread(FileLock lock, Path ipcFile) {
        super("IPCFileThread");
        setDaemon(true);
        this.lock = lock;
        this.ipcFile = ipcFile;
    }

    /**
     * Gives the started thread when this process now holds the lock, else null once the arguments
     * are written for the process that holds it.
     */
    public static IPCFileThread tryLock(File lockFile, File ipcFile, String[] args) {
        try {
            FileChannel channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock = channel.tryLock();
            if (lock != null) {
                Files.deleteIfExists(ipcFile.toPath());
                IPCFileThread th = new IPCFileThread(lock, ipcFile.toPath());
                th.start();
                return th;
            }
            channel.close();
            logger.info("Another instance is running, handing over the arguments " + Arrays.toString(args));
            Path tmp = Files.createTempFile(ipcFile.getAbsoluteFile().getParentFile().toPath(), ipcFile.getName(), ".tmp");
            Files.write(tmp, Arrays.asList(args));
            Files.move(tmp, ipcFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            logger.error("Cannot use the lock file " + lockFile, ex);
        }
        return null;
    }

    public void setBehaviour(Consumer<String[]> behaviour) {
        this.behaviour = behaviour;
    }

    @Override
    public void run() {
        while (lock.isValid()) {
            try {
                Thread.sleep(POLL_MILLIS);
                if (Files.exists(ipcFile)) {
                    List<String> args = Files.readAllLines(ipcFile);
                    Files.delete(ipcFile);
                    logger.info("Arguments from another launch: " + args);
                    Consumer<String[]> current = behaviour;
                    if (current != null) {
                        current.accept(args.toArray(new String[0]));
                    }
                }
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }
}
