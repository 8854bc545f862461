package stubs.ddt;

import android.os.ParcelFileDescriptor;

import com.garrobex.ddt.IDiagnosticsDaemon;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the device's diagnostics daemon (ServiceManager "diagnosticsd"): shell logging of
 * type 1 (tcpdump) writes a packet capture file, which holds no packet as the host gives no device
 * interface to capture on; the kernel logs are those of the kernel the host runs ("dmesg"). The
 * pipe the caller hands in for them is a host pipe (Pipe), installed by
 * src/test/resources/robolectric.properties.
 */
public class DiagnosticsDaemonStub extends IDiagnosticsDaemon.Stub {
    private static final int TCPDUMP = 1;

    private final Map<Integer, OutputStream> mLogs = new HashMap<>();
    private int mLastId;

    public static DiagnosticsDaemonStub install() {
        DiagnosticsDaemonStub daemon = new DiagnosticsDaemonStub();
        ShadowServiceManager.addBinderService("diagnosticsd", IDiagnosticsDaemon.class, daemon);
        return daemon;
    }

    /** @return the id of the log started, -1 if the type is unknown or the file cannot be written. */
    @Override
    public synchronized int startShellLogging(int type, String path) {
        if (type != TCPDUMP) {
            return -1;
        }
        try {
            OutputStream out = new FileOutputStream(path);
            // libpcap file header: magic, version 2.4, zone 0, accuracy 0, snapshot length, Ethernet
            out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(0xa1b2c3d4)
                    .putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(1).array());
            mLogs.put(++mLastId, out);
            return mLastId;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public synchronized void stopShellLogging(int logId) {
        OutputStream out = mLogs.remove(logId);
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Writes to fd, which stays open for the caller to close. */
    @Override
    public int dumpKernelLogs(ParcelFileDescriptor fd) {
        try {
            OutputStream out = new FileOutputStream(fd.getFileDescriptor());
            Process p = new ProcessBuilder("dmesg").start();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            out.flush();
            return p.waitFor() == 0 ? 0 : -1;
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    /**
     * ParcelFileDescriptor.createPipe as a device gives it: an OS pipe (a FIFO), whose reader waits
     * for data and meets end of file once the write end is closed.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class Pipe extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor[] createPipe() throws IOException {
            File fifo = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("pipes").toFile(),
                    UUID.randomUUID().toString());
            try {
                if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                    throw new IOException("mkfifo " + fifo + " failed");
                }
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            // Robolectric opens the write end read-write, which waits for no reader; the read end
            // then finds its writer at once.
            ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_WRITE_ONLY);
            ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
            fifo.delete();
            return new ParcelFileDescriptor[] {read, write};
        }
    }
}
