// Stand-in of the platform class kd.bos.url.UrlService: the platform's public address.
package kd.bos.url;

public class UrlService {

    /** The address the stand-in platform is reached at. */
    public static String getDomainContextUrl() {
        return "http://localhost:8080/hr";
    }
}
