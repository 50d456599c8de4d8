/*
 * Tests, under Robolectric, rules of the app's local database helper and utility methods: the
 * codes isInserted returns for a row, the friend map joined with users, which image flag an image
 * update clears, masking of prohibited words, and the defaults of absent shared preferences. Two
 * helpers build a UserInfo and a FriendItem with only the fields the tests need. The database
 * tests all work through DBHelper.getInstance(). The masking test changes the static
 * ArgoConstants.PROHIBITED_WORDS_LIST and sets it back to empty before it ends.
 */
package com.zendaza.argo.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SupportRulesTest {

    /**
     * Gives a UserInfo with the given call number and name and the time zone fixed to Asia/Seoul;
     * no other field is set here.
     */
    private static UserInfo user(String callNumber, String name) {
        UserInfo user = new UserInfo();
        user.setUserCallNumber(callNumber);
        user.setUserName(name);
        user.setTimezone("Asia/Seoul");
        return user;
    }

    /**
     * Only the call number and status code are set; friendUser is left unset, so any user on a
     * returned item must come from the database join.
     */
    private static FriendItem friend(String callNumber, String status) {
        FriendItem friend = new FriendItem();
        friend.setFriendUserCallNumber(callNumber);
        friend.setFriendStatusCode(status);
        return friend;
    }

    @Test
    public void isInsertedAnswersByRow() {
        DBHelper db = DBHelper.getInstance();
        // The test expects -25535 for a call number with no row and 25535 once a row exists;
        // inserting 1001 changes the answer for that key only, and 1002 stays absent.
        assertEquals(-25535, db.isInserted("UserImgTable", "1001"));
        db.insertProfileImg("1001", new byte[]{1, 2});
        assertEquals(25535, db.isInserted("UserImgTable", "1001"));
        assertEquals(-25535, db.isInserted("UserImgTable", "1002"));
    }

    @Test
    public void joinedFriendMapHasNullForAFriendWithoutUser() {
        DBHelper db = DBHelper.getInstance();
        // With no friend rows the joined map is expected to be null, not an empty map.
        assertNull(db.getAllJoinedFriendUser());

        db.insertUser(user("1001", "Mina"));
        db.insertFriend(friend("1001", "FAVORITES"));
        db.insertFriend(friend("1002", "NORMAL"));

        // The map is keyed by friend call number and has one key per friend row; 1002 has no user
        // row, so its key is present with a null value, getJoinedFriendUser gives null for it, and
        // only getFriendUser still finds its status.
        HashMap<String, FriendItem> friends = db.getAllJoinedFriendUser();
        assertEquals(2, friends.size());
        assertEquals("Mina", friends.get("1001").getFriendUser().getUserName());
        assertEquals("FAVORITES", friends.get("1001").getFriendStatusCode());
        assertTrue(friends.containsKey("1002"));
        assertNull(friends.get("1002"));
        assertNull(db.getJoinedFriendUser("1002"));
        assertEquals("NORMAL", db.getFriendUser("1002").getFriendStatusCode());
    }

    @Test
    public void profileImageUpdateClearsOnlyTheMatchingNeedFlag() {
        DBHelper db = DBHelper.getInstance();
        UserInfo mina = user("1001", "Mina");
        mina.setNeedThumbImg(true);
        mina.setNeedProfileImg(true);
        db.insertUser(mina);

        // The first array is the thumbnail and the second, null, the profile image: only the
        // thumbnail is stored and only needThumbImg is cleared, while needProfileImg stays true
        // and the profile image reads back null.
        db.updateUserProfileImg("1001", new byte[]{7}, null);
        UserInfo stored = db.getUser("1001");
        assertFalse(stored.getNeedThumbImg());
        assertTrue(stored.getNeedProfileImg());
        assertEquals(7, db.getUserThumbImg("1001")[0]);
        assertNull(db.getUserProfileImg("1001"));
    }

    @Test
    public void prohibitedWordsAreMaskedWhateverTheirCase() {
        // The list is comma-separated with a space after the comma, and the test expects each
        // entry to match without regard to case and be replaced by one asterisk per letter, so BAD
        // gives *** and worse gives *****.
        ArgoConstants.PROHIBITED_WORDS_LIST = "bad, worse";
        assertEquals("a *** and ***** day", Utils.parseProhibitedWords("a BAD and worse day"));
        assertEquals("fine", Utils.parseProhibitedWords("fine"));
        // With an empty list nothing is masked; setting the field back to empty also undoes this
        // test's change to the shared static.
        ArgoConstants.PROHIBITED_WORDS_LIST = "";
        assertEquals("bad", Utils.parseProhibitedWords("bad"));
    }

    @Test
    public void absentPreferencesReadTheirDefaults() {
        // The one-argument getters default to -1, false and null; the two-argument forms return
        // the default they are given.
        assertEquals(-1, Utils.getSharedPrefInt("absent"));
        assertFalse(Utils.getSharedPrefBoolean("absent"));
        assertTrue(Utils.getSharedPrefBoolean("absent", true));
        assertNull(Utils.getSharedPrefString("absent"));
        assertEquals("NONE", Utils.getSharedPrefString("absent", "NONE"));
        assertFalse(Utils.containSharedPrefKey("absent"));

        // A stored 0 reads back as 0, distinct from the -1 of an absent key; numberToDecimalFormat
        // groups thousands with commas, so 1234567 gives 1,234,567.
        Utils.putSharedPrefInt("count", 0);
        assertEquals(0, Utils.getSharedPrefInt("count"));
        assertEquals("1,234,567", Utils.numberToDecimalFormat(1234567));
    }
}
