// Stand-in internals: the hbss service IHBSSSafeUrlService; short links derived from long ones.
package standin.svc.hbss;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kd.bos.ext.hr.web.dto.SafeUrlDTO;

public class IHBSSSafeUrlService {

    /**
     * The long link's scheme and host with "/s/" and a key made from the link, the validity
     * config and the user id (the same input gives the same link); a blank link gives an empty one.
     */
    public SafeUrlDTO longToShortByConfig(String url, String config, String userId) {
        if (url == null || url.trim().isEmpty()) {
            return new SafeUrlDTO("");
        }
        URI uri = URI.create(url.trim());
        String base = uri.getScheme() == null ? "" : uri.getScheme() + "://" + uri.getRawAuthority();
        String key = UUID.nameUUIDFromBytes((url + "|" + config + "|" + userId).getBytes(StandardCharsets.UTF_8))
                .toString().substring(0, 8);
        return new SafeUrlDTO(base + "/s/" + key);
    }
}
