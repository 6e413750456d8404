/*
 * Keeps one shared, in-memory list of message templates and persists it to a private app file.
 * getInstance creates the store on first use and loads the file into the list right away. Callers
 * then add, remove or sort entries, and must call save to write the whole list back. The file
 * holds an int count followed by that many modified-UTF-8 strings, and load and save both use this
 * layout.
 */
package fi.quabevo.smswizard.sms;

import android.content.Context;

import fi.quabevo.smswizard.AppLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TemplateStore extends FlaggedItem {
    /**
     * Created lazily under lock, so concurrent first calls build only one store.
     */
    static TemplateStore instance;
    static Object lock = new Object();
    List<NamedItem> templates;
    Context context;

    private TemplateStore(Context context) {
        this.context = context;
        templates = new ArrayList<>();
        load();
    }

    public static TemplateStore getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                // The application context is kept instead of the caller's context, so the
                // long-lived singleton does not hold on to an activity.
                instance = new TemplateStore(context.getApplicationContext());
            }
            return instance;
        }
    }

    private void sortTemplates() {
        Collections.sort(templates);
    }

    /**
     * Reads the int count, then that many UTF strings. Any exception is only logged, for example a
     * missing file on first run. Templates read before the failure stay in the list.
     */
    public void load() {
        templates.clear();

        DataInputStream dis = null;
        try {
            dis = new DataInputStream(context.openFileInput("messagetemplates.dat"));
            final int templateCount = dis.readInt();
            for (int i = 0; i < templateCount; i++) {
                String s = dis.readUTF();
                templates.add(new NamedItem(s));
            }
        } catch (Throwable th) {
            AppLog.log("Templates.load - exception: " + th.toString());
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Throwable th) {
                }
            }
        }
    }


    public int getCount() {
        return templates.size();
    }

    public boolean remove(NamedItem item) { return templates.remove(item); }

    /**
     * Null becomes empty and the text is trimmed before comparing. A non-empty text equal to an
     * existing name returns false and adds nothing.
     */
    public boolean add(String text) {
        if (text != null)
            text = text.trim();
        else
            text = "";

        if (text.length() > 0) {

            for (NamedItem item : templates) {
                if (text.equals(item.getName())) {
                    return false;
                }
            }
        }
        templates.add(new NamedItem(text));
        return true;
    }

    public List<NamedItem> getTemplates() {
        return templates;
    }

    public void sort() {
        sortTemplates();
    }

    /**
     * Only clears the flag on flagged templates and writes nothing. Persisting still needs save.
     */
    public void saveChanged() {
        for (NamedItem template : templates) {
            if (template.isFlagged()) {
                template.clearFlag();
            }
        }
    }

    /**
     * Rewrites the file from scratch with MODE_PRIVATE, overwriting the previous contents. Errors
     * are logged and not rethrown, so callers cannot tell whether the write succeeded.
     */
    public void save() {
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(context.openFileOutput("messagetemplates.dat", Context.MODE_PRIVATE));
            dos.writeInt(templates.size());
            for (NamedItem template : templates) {
                dos.writeUTF(template.getName());
            }
            dos.flush();
        } catch (Throwable th) {
            AppLog.log("Templates.save - exception: " + th.toString());
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (Throwable th) {
                }
            }
        }
    }
}
