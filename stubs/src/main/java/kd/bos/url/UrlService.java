package kd.bos.url;

/**
 * Stand-in for the hosting platform's URL service: the platform's own address, from the system
 * property ebg.domainUrl (default the local attachment-API stand-in, http://127.0.0.1:17080/ierp).
 */
public class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("ebg.domainUrl", "http://127.0.0.1:17080/ierp");
    }
}
