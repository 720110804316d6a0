/*
 * Checks how stored notifications are updated, marked seen and filtered by phone, type and course.
 * The push helper first looks a push up by its notification id, then updates or inserts it, so a
 * repeated push stays one row. Every push uses the same phone number, so the per-phone lists see
 * them all.
 */
package com.gardemex.jambite.domain;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NotificationDaoTest extends DaoTestBase {

    /** Stores a push the way IntentServiceBase.doNotify does: update when its id is known. */
    private void push(long notificationId, String type, String msg, long time) {
        NotificationObject o = NotificationObject.find(notificationId, db);
        boolean known = o != null;
        if (!known) {
            o = new NotificationObject();
            o.setNotificationId(notificationId);
        }
        o.setTitle("Jambite");
        o.setMessage(msg);
        o.setBundle("{}");
        o.setSeen(false);
        o.setType(type);
        o.setPhoneNumber("+2348000000000");
        o.setNotificationTime(time);
        if (known) {
            NotificationObject.update(o, db);
        } else {
            NotificationObject.insert(o, db);
        }
    }

    @Test
    public void repeatedPushUpdatesTheStoredNotification() {
        push(41L, NotificationObject.COMMENT_TYPE, "first", 1L);
        push(41L, NotificationObject.COMMENT_TYPE, "second", 2L);

        assertEquals("second", NotificationObject.find(41L, db).getMessage());
        // Two pushes with id 41 leave one row for the phone number, so the second overwrote the
        // first.
        assertEquals(1, NotificationObject.list("+2348000000000", db).size());
    }

    @Test
    public void seenNotificationLeavesTheUnseenLists() {
        push(1L, NotificationObject.DIRECT_MESSAGE, "hi", 1L);
        push(2L, NotificationObject.DIRECT_MESSAGE, "there", 2L);
        push(3L, NotificationObject.LIKE_TYPE, "liked", 3L);

        NotificationObject first = NotificationObject.find(1L, db);
        first.setSeen(true);
        NotificationObject.update(first, db);

        // findById takes the value from getId, which is a different argument from the notification
        // id passed to find.
        assertTrue(NotificationObject.findById(first.getId(), db).getSeen());
        // Of the two direct messages only id 2 is still unseen, so the list for the phone has one
        // entry and the list without a phone starts with "there".
        assertEquals(1, NotificationObject.dmListNotSeen("+2348000000000", db).size());
        assertEquals("there", NotificationObject.dmListNotSeen(db).get(0).getMessage());
        // The like push is the only unseen entry that is not a direct message.
        assertEquals("liked", NotificationObject.notdmListNotSeen("+2348000000000", db).get(0).getMessage());
    }

    @Test
    public void courseDiscussionNotificationIsFoundByItsCourse() {
        push(3L, NotificationObject.LIKE_TYPE, "liked", 1L);
        // The course id 12 goes in as the notification id and the type marks it as a course
        // discussion; the like with id 3 must not be what findByCourse returns.
        push(12L, "NEW_COURSE_DISCUSSION", "New post on Maths", 2L);

        assertEquals("New post on Maths", NotificationObject.findByCourse(12L, db).getMessage());
    }
}
