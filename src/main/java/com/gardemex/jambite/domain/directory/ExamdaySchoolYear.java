package com.gardemex.jambite.domain.directory;

/**
 * An entry of /exam/getYearsForWithExamForDepartmentAndLevel. No screen reads its fields yet.
 */
public class ExamdaySchoolYear {
}
