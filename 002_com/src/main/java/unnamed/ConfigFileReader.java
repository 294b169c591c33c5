package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Line-by-line reader for a configuration file.
 * Handles backslash line-continuation: a line ending with a backslash is joined with the next.
 * Locations containing "@" are stored but not opened.
 */
public class ConfigFileReader {

    public RandomAccessFile file;
    public String location;
    public int state;
    public ConfigFileReader next;

    public static int STATE_CLOSED = 0;
    public static int STATE_OPEN = 1;
    public static int STATE_REMOTE = 3;

    public ConfigFileReader() {
        this.state = STATE_CLOSED;
    }

    public final void close() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {}
        file = null;
    }

    /**
     * Read the next non-empty logical line, joining continued lines.
     * Returns null at end of file or on a read error.
     */
    public final String readLogicalLine() {
        StringBuffer buffer = new StringBuffer();
        while (true) {
            String line;
            try {
                line = file.readLine();
            } catch (IOException e) {
                return null;
            }
            if (line == null) {
                return null;
            }
            String trimmed = line.trim();
            if (trimmed.length() > 0) {
                if (trimmed.charAt(trimmed.length() - 1) != '\\') {
                    buffer.append(trimmed);
                    return new String(buffer).trim();
                }
                String withoutBackslash;
                try {
                    withoutBackslash = trimmed.substring(0, trimmed.length() - 1);
                } catch (StringIndexOutOfBoundsException e) {
                    throw new RuntimeException(e.getMessage());
                }
                buffer.append(withoutBackslash);
            }
        }
    }

    public final void seekTo(int position) {
        try {
            file.seek(position);
        } catch (IOException e) {}
    }

    /**
     * Open {@code name} for reading, or store it as a remote location if it contains '@'.
     * Returns 1 if the file could not be opened, else 0.
     */
    public final int open(String name) {
        int result = 0;
        if (name.indexOf(64) == -1) {
            try {
                file = new RandomAccessFile(name, "r");
            } catch (IOException | SecurityException e) {
                result = 1;
            }
            state = STATE_OPEN;
        } else {
            this.location = name;
            state = ConfigFileReader.STATE_REMOTE;
        }
        return result;
    }
}
