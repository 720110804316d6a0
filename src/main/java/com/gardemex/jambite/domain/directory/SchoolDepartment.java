package com.gardemex.jambite.domain.directory;

/**
 * An entry of /school/getDepartments. No screen reads its fields yet.
 */
public class SchoolDepartment {
}
