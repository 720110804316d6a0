/*
 * Gives each DAO test subclass a new DbHelper over the Robolectric application before every test,
 * and closes it after.
 */
package com.gardemex.jambite.domain;

import android.app.Application;

import com.gardemex.jambite.DbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A fresh app database for each test of the DAOs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class DaoTestBase {

    /**
     * Passed to every static DAO call in the subclasses.
     */
    protected DbHelper db;

    @Before
    public void setUp() {
        db = new DbHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        db.close();
    }
}
