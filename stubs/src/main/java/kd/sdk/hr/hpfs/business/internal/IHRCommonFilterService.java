// Stand-in of the platform class kd.sdk.hr.hpfs.business.internal.IHRCommonFilterService: history fields per form for the common HR list filter.
package kd.sdk.hr.hpfs.business.internal;

import java.util.Map;
import java.util.Set;

public interface IHRCommonFilterService {

    Map<String, Set<String>> hisFieldsMap();
}
