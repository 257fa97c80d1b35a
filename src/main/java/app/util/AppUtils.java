/*
 * Static helpers that check input or build values: SHA-256 hex comparison, reminder keys and times
 * bounded by isValidReminderMinutes, a time-window check, a URL check, and a PNG structure check
 * built on readUint32. loadProviderFactory reflectively fetches an InvocationHandler through the
 * WebView class loader, and createProxy wraps a handler in a proxy for one interface. The methods
 * share no state. buildReminderKey and computeReminderTime throw IllegalArgumentException on bad
 * input, while the checks return false.
 */
package app.util;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.zip.CRC32;

public abstract class AppUtils {
    public static Object createProxy(Class iface, InvocationHandler handler) {
        // A null handler yields null instead of a proxy. The proxy is defined in this class's
        // loader, so iface must be visible from it.
        if (handler == null) return null;
        return iface.cast(Proxy.newProxyInstance(
                AppUtils.class.getClassLoader(), new Class[]{iface}, handler));
    }

    public static boolean isSameHash(String left, String right) {
        // Both sides must be 64 hex digits, and case is ignored, so an uppercase hash equals its
        // lowercase form.
        return isSha256Hex(left) && isSha256Hex(right) && left.equalsIgnoreCase(right);
    }

    /** Obtains the WebView provider factory from the installed WebView's support library glue. */
    public static InvocationHandler loadProviderFactory() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Passing false loads the class without running its static initializers. The static method
        // is then invoked with a null receiver.
        Class<?> clazz = Class.forName(
                "org.chromium.support_lib_glue.SupportLibReflectionUtil",
                false, WebView.getWebViewClassLoader());
        return (InvocationHandler) clazz.getDeclaredMethod("createWebViewProviderFactory").invoke(null);
    }

    public static boolean isValidTimeWindow(long requestStarted, long fixTime, long now) {
        // Requires a positive start with requestStarted <= fixTime <= now, and now at most
        // 20,000,000,000 past fixTime. For example, start 1 and fix 5 pass with now 20,000,000,005
        // but fail one higher.
        return requestStarted > 0 && fixTime >= requestStarted && now >= fixTime
                && now - fixTime <= 20_000_000_000L;
    }

    public static boolean isSha256Hex(String value) {
        return value != null && value.matches("[a-fA-F0-9]{64}");
    }

    public static String buildReminderKey(int startPawn, String dateKey, int advanceMinutes) {
        // The date needs only the dddd-dd-dd digit shape, not a real calendar date, and startPawn
        // must be 0 to 5. A null dateKey throws NullPointerException.
        if (!dateKey.matches("\\d{4}-\\d{2}-\\d{2}") || startPawn < 0 || startPawn > 5
                || !isValidReminderMinutes(advanceMinutes)) {
            throw new IllegalArgumentException("Invalid reminder key");
        }
        // Joins date, pawn and minutes with slashes, so pawn 2 and 30 minutes give "<date>/2/30".
        return dateKey + "/" + startPawn + "/" + advanceMinutes;
    }

    /** Reads a big-endian unsigned 32-bit value. */
    public static long readUint32(byte[] data, int offset) {
        // Each byte is masked to 0..255 before widening so sign extension sets no high bits. Bytes
        // FF 00 00 01 give 4278190081. The caller must keep offset+3 inside the array.
        return ((long) (data[offset] & 0xff) << 24)
                | ((long) (data[offset + 1] & 0xff) << 16)
                | ((long) (data[offset + 2] & 0xff) << 8)
                | (long) (data[offset + 3] & 0xff);
    }

    public static long computeReminderTime(int reminderMinutes, long startTime) {
        if (!isValidReminderMinutes(reminderMinutes) || startTime <= 0) {
            throw new IllegalArgumentException("Invalid reminder time");
        }
        // The long literal keeps the multiply in long: 30 minutes before 3,600,000 gives
        // 1,800,000. A small startTime can give a negative result.
        return startTime - reminderMinutes * 60_000L;
    }

    public static boolean isTrustedUrl(String value) {
        try {
            URI uri = new URI(value);
            // Passes only for https on that exact host, with the default port or 443, no user info
            // and no fragment. A malformed or null value throws inside the try and returns false.
            return "https".equals(uri.getScheme())
                    && "updates.example".equals(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getRawUserInfo() == null
                    && uri.getRawFragment() == null;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isValidReminderMinutes(int minutes) {
        // The inclusive range 1 to 43200 is shared by buildReminderKey and computeReminderTime.
        return minutes >= 1 && minutes <= 43200;
    }

    /**
     * Checks a PNG's signature and chunk CRCs, requiring a leading 3800x2280 IHDR,
     * at least one IDAT and an empty IEND that ends the data.
     */
    public static boolean isValidPng(byte[] data) {
        // 57 is the smallest accepted size: an 8-byte signature, a 25-byte IHDR (13 data plus 12
        // overhead), an empty 12-byte IDAT and a 12-byte IEND.
        if (data == null || data.length < 57 || data.length > 4_194_304) {
            return false;
        }
        int[] signature = {137, 80, 78, 71, 13, 10, 26, 10};
        for (int i = 0; i < signature.length; i++) {
            if ((data[i] & 0xff) != signature[i]) {
                return false;
            }
        }

        boolean sawIhdr = false;
        boolean sawIdat = false;
        int offset = 8;
        // Each chunk is a 4-byte length, a 4-byte type, its data and a 4-byte CRC, so at least 12
        // bytes must remain.
        while (offset <= data.length - 12) {
            long rawLength = readUint32(data, offset);
            // Comparing in long keeps lengths up to 2^32-1 from overflowing the int cast, and the
            // length must leave room for the 12 overhead bytes.
            if (rawLength > data.length - offset - 12) {
                return false;
            }
            int length = (int) rawLength;
            CRC32 crc = new CRC32();
            // The CRC covers the type and data, starting after the length field.
            crc.update(data, offset + 4, length + 4);
            if (crc.getValue() != readUint32(data, offset + 8 + length)) {
                return false;
            }

            int type = (int) readUint32(data, offset + 4);
            boolean ihdr = type == 0x49484452;
            // The first chunk must be a 13-byte IHDR whose first two fields read 3800 and 2280.
            // Any later IHDR fails.
            if (!sawIhdr) {
                sawIhdr = ihdr;
                if (!ihdr || 13 != length
                        || 3800 != readUint32(data, offset + 8)
                        || 2280 != readUint32(data, offset + 12)) {
                    return false;
                }
            } else if (ihdr) {
                return false;
            }

            sawIdat |= type == 0x49444154;
            if (type == 0x49454e44) {
                // The first IEND ends parsing. It must be empty, follow an IDAT and end exactly at
                // data.length, so trailing bytes fail.
                return sawIdat && length == 0 && offset + 12 + length == data.length;
            }
            offset += 12 + length;
        }
        // Running out of bytes before an IEND fails.
        return false;
    }
}
