/*
 * Pairs a server URL string with a fixed "https" scheme, without parsing the URL.
 */
package webbridge;

public final class ServerUrl {
  public final String scheme;
  public final String url;

  public ServerUrl(String url) {
    scheme = "https";
    this.url = url;
  }
}
