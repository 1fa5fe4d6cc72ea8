/*
 * Domain service bound by annotation to the hies_diaetplconf entity, adding no members of its own
 * to the behaviour inherited from AbstractHRBaseDomainService.
 */
package kd.hr.hpfs.business.application.service.imptemprename.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hr.hpfs.business.application.service.imptemprename.IDiaeTplConfDomainService;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;

@EntityNumber("hies_diaetplconf")
public class DiaeTplConfDomainServiceImpl extends AbstractHRBaseDomainService
		implements IDiaeTplConfDomainService{

}
