/*
 * Builds UserSummary values directly and checks getFullName, hasName, getMeasurementSystem and the
 * natural ordering that Collections.sort applies. A first or last name that is null or blank is
 * treated as missing. With no name at all, the username stands in for the full name.
 */
package ca.raltenix.worksheets.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.raltenix.worksheets.enums.MeasurementSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The names the user list shows and filters on, and the order it sorts users in.
 */
public class UserSummaryTest {

    @Test
    public void namesFallBackToTheUsername() {
        assertEquals("Ann Lee", user("u1", "Ann", "Lee").getFullName());
        assertEquals("Ann", user("u1", "Ann", null).getFullName());
        // A first name of " " is blank, so it is dropped and only Lee shows.
        assertEquals("Lee", user("u1", " ", "Lee").getFullName());
        assertTrue(user("u1", null, "Lee").hasName());

        // A null first name and a blank last name make hasName false, so the full name falls back
        // to "u1"; with a null username too, it is the empty string.
        UserSummary unnamed = user("u1", null, " ");
        assertFalse(unnamed.hasName());
        assertEquals("u1", unnamed.getFullName());
        assertEquals("", user(null, null, null).getFullName());

        // The string "METRIC" maps to MeasurementSystem.METRIC; a null system stays null.
        assertEquals(MeasurementSystem.METRIC, new UserSummary(1L, "u1", null, null, "METRIC", true).getMeasurementSystem());
        assertNull(unnamed.getMeasurementSystem());
    }

    @Test
    public void usersSortByFullNameIgnoringCaseThenUsername() {
        UserSummary zoe = user("zoe", "Zoe", "Adams");
        UserSummary bob = user("bob", null, null);
        UserSummary ann2 = user("ann2", "Ann", "Lee");
        // "ann lee" ties with "Ann Lee" when case is ignored, so the usernames decide the order,
        // ann1 before ann2. bob has no name and sorts as "bob", between the Lees and "Zoe Adams".
        UserSummary ann1 = user("ann1", "ann", "lee");
        List<UserSummary> users = new ArrayList<UserSummary>(Arrays.asList(zoe, bob, ann2, ann1));
        Collections.sort(users);
        assertEquals(Arrays.asList(ann1, ann2, bob, zoe), users);
    }

    private static UserSummary user(String username, String firstName, String lastName) {
        return new UserSummary(1L, username, firstName, lastName, null, true);
    }
}
