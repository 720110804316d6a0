package com.gardemex.jambite.domain.directory;

/**
 * An entry of /school/getLevels. No screen reads its fields yet.
 */
public class ExamdaySchoolLevel {
}
