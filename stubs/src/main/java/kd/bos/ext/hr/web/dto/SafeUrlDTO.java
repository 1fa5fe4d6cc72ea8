// Stand-in of the platform class kd.bos.ext.hr.web.dto.SafeUrlDTO: the short (safe) link made from a long one.
package kd.bos.ext.hr.web.dto;

public class SafeUrlDTO {
    private final String safeUrl;

    public SafeUrlDTO(String safeUrl) {
        this.safeUrl = safeUrl;
    }

    public String getSafeUrl() {
        return safeUrl;
    }

    @Override
    public String toString() {
        return "SafeUrlDTO{safeUrl=" + safeUrl + "}";
    }
}
