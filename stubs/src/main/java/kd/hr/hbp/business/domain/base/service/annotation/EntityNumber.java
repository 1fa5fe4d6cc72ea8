// Stand-in of the platform annotation kd.hr.hbp.business.domain.base.service.annotation.EntityNumber: the entity a domain service serves.
package kd.hr.hbp.business.domain.base.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface EntityNumber {
    String value();
}
