/*
 * Contract for turning one template field into display-name records, deduplicated against a key
 * set shared by the caller.
 */
package kd.hr.hpfs.business.application.service.imptemprename;

import java.util.List;
import java.util.Set;

import kd.hr.hpfs.common.entity.FieldShowName;
import kd.hr.hpfs.common.entity.TplFieldContext;

public interface IFieldShowNameStrategy {
    List<FieldShowName> buildRecords(TplFieldContext ctx, Set<String> existKeySet);
}
