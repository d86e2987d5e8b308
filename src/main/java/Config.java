/*
 * Reads a text resource of key-value lines into the values table and serves lookups with
 * fallbacks. In plain mode, each line is raw bytes ended by CR plus one more byte and is split at
 * the first '='. In UTF mode, each entry is a readUTF string split at the first ':', with one more
 * character skipped. A later duplicate key replaces the earlier value, and lines without a
 * separator are dropped. SpriteSheet also uses split and readLine to parse its frame list.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class Config {
    public static final char EQUALS = '=';
    public static final char COLON = ':';
    public Hashtable values = new Hashtable();

    public Config(String name, boolean useUTF) throws IOException {
        load(name, useUTF);
    }

    /**
     * Counts separators to size the array, then peels fields off the end with lastIndexOf.
     * "a;b;;c" on ';' gives four parts, filled as "c", then "" for the empty field, then "b", then
     * "a"; a string with no separator comes back as one part.
     */
    public static final String[] split(String s, char separator) {
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == separator) {
                count++;
            }
        }
        String[] parts = new String[count];
        while (true) {
            count--;
            if (count > 0) {
                parts[count] = s.substring(s.lastIndexOf(separator) + 1);
                s = s.substring(0, s.lastIndexOf(separator));
            } else {
                parts[0] = s;
                return parts;
            }
        }
    }

    public final int getInt(String key, int defaultValue) {
        // A missing key and a value Integer.parseInt rejects both yield defaultValue.
        if (this.values.get(key) == null) {
            return defaultValue;
        }
        int value = defaultValue;
        try {
            value = Integer.parseInt((String) this.values.get(key));
        } catch (Exception e) {
        }
        return value;
    }

    public final String getString(String key) {
        // A missing key returns the key itself, so absent text shows as its key.
        if (this.values.get(key) == null) {
            return key;
        }
        return (String) this.values.get(key);
    }

    protected void load(String name, boolean useUTF) throws IOException {
        InputStream is = GameLib.openResource(name);
        DataInputStream input = new DataInputStream(is);
        if (input != null) {
            try {
                String line;
                while ((line = readLine(input, useUTF)) != null) {
                    int sep = line.indexOf(useUTF ? COLON : EQUALS);
                    if (sep > -1) {
                        String key = line.substring(0, sep);
                        // UTF entries use "key: value"
                        String value = line.substring(Math.min(sep + (useUTF ? 2 : 1), line.length()), line.length());
                        this.values.put(key, value);
                    }
                }
            } catch (EOFException e) {
            }
            input.close();
            is = null;
            System.gc();
        }
    }

    public static final String readLine(DataInputStream input, boolean useUTF) throws IOException {
        byte c;
        if (useUTF) {
            return input.readUTF();
        }
        StringBuffer buffer = new StringBuffer();
        // Each byte becomes one char. Any read error, end of stream included, ends the line, and
        // an empty result, an empty line included, returns null, which stops the load loop.
        try {
            // Read up to CR and skip the following byte
            while ((c = input.readByte()) != 13) {
                buffer.append((char) c);
            }
            input.readByte();
        } catch (Exception e) {
        }
        if (buffer.length() > 0) {
            return buffer.toString();
        }
        return null;
    }
}
