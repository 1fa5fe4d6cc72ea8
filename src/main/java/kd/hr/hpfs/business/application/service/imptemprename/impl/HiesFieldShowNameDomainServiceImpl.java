/*
 * Domain service bound by annotation to the hies_fieldshowname entity; every operation comes
 * unchanged from AbstractHRBaseDomainService, and the class only adds the
 * IHiesFieldShowNameDomainService type.
 */
package kd.hr.hpfs.business.application.service.imptemprename.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hr.hpfs.business.application.service.imptemprename.IHiesFieldShowNameDomainService;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;

@EntityNumber("hies_fieldshowname")
public class HiesFieldShowNameDomainServiceImpl extends AbstractHRBaseDomainService
		implements IHiesFieldShowNameDomainService{

}
