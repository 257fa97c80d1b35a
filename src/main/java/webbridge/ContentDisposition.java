package webbridge;

import java.util.regex.Pattern;

/**
 * Parameters of a Content-Disposition header, after its type.
 */
public abstract class ContentDisposition {
  /**
   * One parameter: group 1 the key; group 2 a double-quoted and group 3 a single-quoted value,
   * both with backslash escapes left in; group 4 a bare token.
   */
  public static final Pattern pattern = Pattern.compile(
      "([^\\s=;]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|'((?:[^'\\\\]|\\\\.)*)'|([^\\s;]+))");

  /**
   * Checks an RFC 5987 ext-value and its charset, and escapes '+', which is literal there, so that
   * URLDecoder gives the literal name. Anything else throws IllegalArgumentException.
   */
  public static String decodeExtValue(String text, String charset) {
    if (!"UTF-8".equalsIgnoreCase(charset) && !"ISO-8859-1".equalsIgnoreCase(charset)) {
      throw new IllegalArgumentException("Unsupported charset " + charset);
    }
    if (!text.matches("(?:%[0-9A-Fa-f]{2}|[A-Za-z0-9!#$&+.^_`|~-])+")) {
      throw new IllegalArgumentException("Invalid ext-value");
    }
    return text.replace("+", "%2B");
  }
}
