/*
 * Small string helpers for hex and MD5 digests, URL query encoding, trailing-number extraction,
 * suffix stripping and comma-separated lists. They hold no state apart from a precompiled pattern
 * and a hex digit table.
 */
package unnamed;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

    private static final Pattern numberSuffixPattern = Pattern.compile("[^0-9]+([0-9]+)$");

    private static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Writes two lowercase hex characters per byte, high nibble first. The 0xF0 mask drops sign
     * extension, so byte -1 gives index 15 and becomes ff.
     */
    public static String toHex(byte[] bytes) {

        final int nBytes = bytes.length;
        char[] result = new char[2 * nBytes];

        int j = 0;
        for (int i = 0; i < nBytes; i++) {
            // Char for top 4 bits
            result[j++] = hexDigits[(0xF0 & bytes[i]) >>> 4];
            // Bottom 4
            result[j++] = hexDigits[(0x0F & bytes[i])];
        }

        return new String(result);
    }

    public static String toQueryString(Map<String, String> map) {

        return encodeQuery(map, "UTF-8");

    }

    /**
     * Entries are joined with & in the map's iteration order. URLEncoder uses form encoding, so a
     * space becomes +. A null value yields key= with nothing after it, and an entry whose encoding
     * throws is left out.
     */
    private static String encodeQuery(Map<String, String> map,
                                      String encoding) {

        StringBuilder builder = new StringBuilder();

        for (Map.Entry<String, String> entry : map.entrySet()) {

            try {
                String key = URLEncoder.encode(entry.getKey(), encoding);

                String value = entry.getValue();

                String encodedValue = "";

                if (value != null) {
                    encodedValue = URLEncoder.encode(value, encoding);
                }

                if (builder.length() > 0) {
                    builder.append("&");
                }

                builder.append(key).append("=").append(encodedValue);

            } catch (UnsupportedEncodingException uee) {

                // Ignored

            }

        }

        return builder.toString();

    }

    public static String md5(String string) {
        byte[] hash;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Hashes the UTF-8 bytes, so every character counts and ASCII text hashes as before.
            digest.update(string.getBytes(Charset.forName("UTF-8")));
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Returns an empty string when no MD5 provider exists.
            return "";
        }

        // Signum 1 keeps the value non-negative. For the 16-byte hash the format is %032x, which
        // restores leading zeros that BigInteger drops.
        BigInteger bigInt = new BigInteger(1, hash);
        int digits = hash.length << 1; // * 2
        String formatString = "%0" + digits + "x";

        return String.format(formatString, bigInt);
    }

    /**
     * The pattern needs at least one non-digit before the final digits. So item42 gives 42 and
     * a1b23 gives 23, while a bare 42 or a string without trailing digits gives 0.
     */
    public static int trailingNumber(String s) {
        Matcher m = numberSuffixPattern.matcher(s.trim());

        if (m.find()) {
            return Integer.parseInt(m.group(1));
        }

        return 0;
    }

    public static String stripSuffix(String s, String suffix) {
        if (isEmpty(s) || isEmpty(suffix)) {
            return s;
        }

        // Removes one occurrence only, so a.html.html becomes a.html.
        if (s.endsWith(suffix)) {
            return s.substring(0, s.length() - suffix.length());
        }

        return s;
    }

    public static boolean isEmpty(String s) {
        return (s == null || s.length() == 0);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String joinCsv(ArrayList<String> segments) {
        return TextUtils.join(",", segments);
    }

    public static ArrayList<String> splitCsv(String s) {
        if (StringUtils.isEmpty(s)) {
            return new ArrayList<String>();
        }
        // String.split drops trailing empty strings, so a,b, gives [a, b], while a,,b keeps its
        // empty middle item.
        String[] arr = s.split(",");
        return new ArrayList<String>(Arrays.asList(arr));
    }
}
