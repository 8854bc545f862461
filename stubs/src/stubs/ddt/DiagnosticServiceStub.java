package stubs.ddt;

import android.content.ComponentName;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.garrobex.ddt.IDiagnosticService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's diagnostics service (ServiceManager "diagnostics", or the diagnostics
 * app's bound service): it records each event it is sent with the data, logs and files later
 * appended to it, keeps the configuration that "configure_set" sets and answers "configure" and
 * diagnosticsEnabled() from it, and refuses events while "enabled" is set to 0.
 */
public class DiagnosticServiceStub extends IDiagnosticService.Stub {
    public static final ComponentName COMPONENT = new ComponentName("com.garrobex.infrastructure",
            "com.garrobex.ddt.diagnostics.DiagnosticsService");

    private static DiagnosticServiceStub sInstance;

    /** An event the service recorded. */
    public static final class Event {
        public final long euid;
        public final int type;
        public final int[] details;
        public final String creator;
        public final String cmds;
        public final String guid = UUID.randomUUID().toString();
        /** The commands appended to the event, in order. */
        public final List<String> appended = new ArrayList<>();
        /** The logs appended, each "<type>:<text>". */
        public final List<String> logs = new ArrayList<>();
        /** The files opened for the event or sent to it. */
        public final List<File> files = new ArrayList<>();

        Event(long euid, int type, int[] details, String creator, String cmds) {
            this.euid = euid;
            this.type = type;
            this.details = details;
            this.creator = creator;
            this.cmds = cmds;
        }
    }

    private final Map<Long, Event> mEvents = new LinkedHashMap<>();
    private final Map<String, String> mConfig = new LinkedHashMap<>();
    private long mLastEuid;

    /**
     * Registers the service under ServiceManager "diagnostics" and for binding to its component,
     * emptied of earlier events and configuration; the same instance each time, as the code keeps
     * the service it once found.
     */
    public static synchronized DiagnosticServiceStub install() {
        if (sInstance == null) {
            sInstance = new DiagnosticServiceStub();
        }
        synchronized (sInstance) {
            sInstance.mEvents.clear();
            sInstance.mConfig.clear();
        }
        ShadowServiceManager.addBinderService("diagnostics", IDiagnosticService.class, sInstance);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(COMPONENT, sInstance);
        return sInstance;
    }

    /** @return the events received, in order. */
    public synchronized List<Event> events() {
        return new ArrayList<>(mEvents.values());
    }

    public synchronized Event event(long euid) {
        return mEvents.get(euid);
    }

    @Override
    public synchronized long send(int etype, int d1, int d2, int d3, int d4, String creator_id, String cmnds) {
        if (diagnosticsEnabled() == 0) {
            return 0;
        }
        Event e = new Event(++mLastEuid, etype, new int[] {d1, d2, d3, d4}, creator_id, cmnds);
        mEvents.put(e.euid, e);
        return e.euid;
    }

    @Override
    public synchronized int append(long euid, String cmnds) {
        Event e = mEvents.get(euid);
        if (e == null) {
            return -1;
        }
        e.appended.add(cmnds);
        return 0;
    }

    @Override
    public synchronized int append_log(long euid, int ltype, String utf) {
        Event e = mEvents.get(euid);
        if (e == null) {
            return -1;
        }
        e.logs.add(ltype + ":" + utf);
        return 0;
    }

    /** Opens, read-write, the file of that name in the event's folder. */
    @Override
    public synchronized ParcelFileDescriptor open(long euid, String file, String guid) {
        Event e = eventOf(euid, guid);
        try {
            File f = new File(folder(e), new File(file).getName());
            e.files.add(f);
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Copies the file from offset into the event's folder, leaving fd open for the caller; returns
     * the length copied, -1 on failure.
     */
    @Override
    public synchronized int send_file(long euid, ParcelFileDescriptor fd, String guid, long offset) {
        Event e = eventOf(euid, guid);
        try {
            FileInputStream in = new FileInputStream(fd.getFileDescriptor());
            in.getChannel().position(offset);
            File f = new File(folder(e), "file" + e.files.size());
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            e.files.add(f);
            return (int) f.length();
        } catch (Exception ex) {
            return -1;
        }
    }

    @Override
    public synchronized String get_guid(long euid) {
        Event e = mEvents.get(euid);
        return e == null ? null : e.guid;
    }

    @Override
    public String get_sysvars() {
        try {
            return new JSONObject().put("device", Build.DEVICE).put("model", Build.MODEL)
                    .put("fingerprint", Build.FINGERPRINT).put("type", Build.TYPE).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** Answers "configure" and "configure_set {json}" with the configuration and a ret_code. */
    @Override
    public synchronized String admin(String cmnds) {
        int code = 0;
        String message = "Ok";
        if (cmnds.startsWith("configure_set ")) {
            try {
                JSONArray set = new JSONObject(cmnds.substring(14)).getJSONArray("configuration");
                for (int i = 0; i < set.length(); i++) {
                    mConfig.put(set.getJSONObject(i).getString("name"), set.getJSONObject(i).getString("value"));
                }
            } catch (JSONException e) {
                code = -1;
                message = e.getMessage();
            }
        } else if (!cmnds.equals("configure")) {
            code = -1;
            message = "Unknown command: " + cmnds;
        }
        try {
            JSONArray config = new JSONArray();
            for (Map.Entry<String, String> p : mConfig.entrySet()) {
                config.put(new JSONObject().put("name", p.getKey()).put("value", p.getValue()));
            }
            return new JSONObject().put("ret_code", new JSONArray().put(new JSONObject().put("code", code)
                    .put("message", message))).put("configuration", config).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** @return 0 once "enabled" is set to 0, else 1. */
    @Override
    public synchronized int diagnosticsEnabled() {
        return "0".equals(mConfig.get("enabled")) ? 0 : 1;
    }

    private Event eventOf(long euid, String guid) {
        Event e = mEvents.get(euid);
        if (e == null || !e.guid.equals(guid)) {
            throw new SecurityException("No event " + euid + " with guid " + guid);
        }
        return e;
    }

    private static File folder(Event e) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "diagnostics/" + e.euid);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }
}
