/*
 * Entity numbers of the four-layer person model: person, employee, company employee and
 * department employee.
 */
package kd.hr.hpfs.common.constants;

public interface PerModelConstants {

    String[] PERSON_MODEL_PAGES = {"hrpi_person", "hrpi_employee", "hrpi_cmpemp", "hrpi_depemp"};
}
