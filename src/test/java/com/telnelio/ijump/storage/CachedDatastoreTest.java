/*
 * Checks that values put into one CachedDatastore are read by a later CachedDatastore on the same
 * Context. It also checks that clear() empties them for later instances; getLong then falls back
 * to the default of -1.
 */
package com.telnelio.ijump.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CachedDatastoreTest {

    @Test
    public void signInKeysSurviveANewDatastoreAndClearRemovesThem() {
        Context context = RuntimeEnvironment.getApplication();
        Datastore datastore = new CachedDatastore(context);
        datastore.put("access_token", "token");
        datastore.put("user_id", 42L);

        Datastore reopened = new CachedDatastore(context);
        assertEquals("token", reopened.getString("access_token"));
        assertEquals(42L, reopened.getLong("user_id", -1L));

        // Clearing through the reopened instance also empties fresh instances, so the values are
        // shared through the Context rather than held per object.
        reopened.clear();
        assertNull(new CachedDatastore(context).getString("access_token"));
        assertEquals(-1L, new CachedDatastore(context).getLong("user_id", -1L));
    }
}
