/*
 * Checks the cached course, module and lesson rows through their static DAO methods on a fresh
 * database from DaoTestBase. Each test inserts rows for user "ada", changes some with update, and
 * reads them back by server id and user.
 */
package com.gardemex.jambite.domain;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CourseCacheDaoTest extends DaoTestBase {

    @Test
    public void courseIsCachedPerUserAndRefreshed() {
        Course c = new Course();
        c.setServerId(12);
        c.setCourseBody("{\"id\":12}");
        c.setUser("ada");
        Course.insert(c, db);
        // The body changes and the lesson flag is set only after the insert, so the asserts below
        // see these values only if update wrote them to the stored row.
        c.setCourseBody("{\"id\":12,\"title\":\"Maths\"}");
        c.setDownloadedLesson(true);
        Course.update(c, db);

        assertEquals("{\"id\":12,\"title\":\"Maths\"}", Course.find(12, "ada", db).getCourseBody());
        // The same server id under another user gives null, so find matches on the user as well as
        // the server id.
        assertNull(Course.find(12, "bola", db));
        assertEquals(1, Course.getCoursesThatHaveDownloadedLessons("ada", db).size());
    }

    @Test
    public void modulesAreListedForTheirCourse() {
        for (int id = 1; id <= 3; id++) {
            CourseModule m = new CourseModule();
            m.setServerId(id);
            // Ids 1 and 2 belong to course 12 and id 3 to course 13, so the list for course 12
            // must hold exactly two modules.
            m.setCourseId(id < 3 ? 12 : 13);
            m.setModuleBody("{\"id\":" + id + "}");
            m.setUser("ada");
            CourseModule.insert(m, db);
        }

        List<CourseModule> modules = CourseModule.getModulesForCourse(db, 12, "ada");
        assertEquals(2, modules.size());
        assertEquals("{\"id\":2}", CourseModule.find(2, db, "ada").getModuleBody());
    }

    @Test
    public void finishedLessonDownloadIsListed() {
        CourseLesson l = new CourseLesson();
        l.setServerId(7);
        l.setCourseServerId(12);
        l.setModuleServerId(1);
        l.setFileSize("2 MB");
        l.setUser("ada");
        CourseLesson.insert(l, db);
        // A lesson that has only been inserted is not yet listed as downloaded.
        assertEquals(0, CourseLesson.getLessonsDownloaded(db, 12, "ada").size());

        CourseLesson stored = CourseLesson.find(7, "ada", db);
        stored.setDownloadStatus(2);
        stored.setDownloaded(true);
        stored.setFolderPath("/lessons/7");
        CourseLesson.update(stored, db);

        List<CourseLesson> done = CourseLesson.getLessonsDownloaded(db, 12, "ada");
        assertEquals(1, done.size());
        assertEquals("/lessons/7", done.get(0).getFolderPath());
        assertTrue(done.get(0).isDownloaded());
    }
}
