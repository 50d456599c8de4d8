/*
 * Checks ArgoConstants, whose constructor recomputes the static flavor, endpoint and database-name
 * fields from the static isARGO, isYaja and SERVER_TYPE switches. Each test therefore sets the
 * switches and then constructs an instance to apply them. Because static state outlives a test,
 * restore puts the switches back and constructs once more. The file also covers the call-number
 * helpers and initFilePath.
 */
package com.zendaza.argo.Base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zendaza.argo.Model.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ArgoConstantsTest {

    /**
     * Runs after every test. Resetting the switches alone would leave the previous test's derived
     * URLs and names in place; the constructor call is what rewrites them.
     */
    @After
    public void restore() {
        ArgoConstants.isARGO = false;
        ArgoConstants.isYaja = false;
        ArgoConstants.SERVER_TYPE = ArgoConstants.ServerType.상용;
        new ArgoConstants();
    }

    @Test
    public void flavorDefaultsToGurojaAndArgoWinsOverOthers() {
        new ArgoConstants();
        assertEquals("Guroja", ArgoConstants.APP_TYPE);
        assertEquals("GurojaUserList.db", ArgoConstants.USER_DB_NAME);

        // Setting only isYaja changes the tag and the database name. Next, isARGO is set while
        // isYaja is still true, and ARGO is expected, so isARGO takes precedence.
        ArgoConstants.isYaja = true;
        new ArgoConstants();
        assertEquals("Yaja", ArgoConstants.TAG);
        assertEquals("YajaUserList.db", ArgoConstants.USER_DB_NAME);

        ArgoConstants.isARGO = true;
        new ArgoConstants();
        assertEquals("ARGO", ArgoConstants.APP_TYPE);
        assertEquals("https://www.videochat.example/home/privacyPolicy", ArgoConstants.PRIVACY_POLICY_URL);
    }

    @Test
    public void initServerReplacesEveryEndpointOfTheType() {
        // The other server type must replace every endpoint. Here the file server is expected to
        // be built from OPENFIRE_URL with plain http and port 8082.
        ArgoConstants.SERVER_TYPE = ArgoConstants.ServerType.메가미트;
        new ArgoConstants();
        assertEquals("http://" + ArgoConstants.OPENFIRE_URL, ArgoConstants.FILESERVER_URL);
        assertEquals("8082", ArgoConstants.FILESERVER_PORT);
        assertEquals("https://app.partner.example/api/", ArgoConstants.API_SERVER_URL);

        // Switching back proves the endpoints are rewritten each time, not kept from the previous
        // type.
        ArgoConstants.SERVER_TYPE = ArgoConstants.ServerType.상용;
        new ArgoConstants();
        assertEquals("chat.videochat.example", ArgoConstants.OPENFIRE_URL);
        assertEquals("https://chat.videochat.example", ArgoConstants.FILESERVER_URL);
        assertEquals("https://api.videochat.example:443/oauth/token", ArgoConstants.OAUTH_API_URL);
    }

    @Test
    public void hostAndTeamNumbersGoByTheFirstLetter() {
        // Only the first character decides, in either case: "z1" counts as a host, while "1234Z"
        // does not. Empty and null inputs return false rather than throwing.
        assertTrue(ArgoConstants.isHost("Z1234"));
        assertTrue(ArgoConstants.isHost("z1"));
        assertFalse(ArgoConstants.isHost("1234Z"));
        assertFalse(ArgoConstants.isHost(""));
        assertFalse(ArgoConstants.isHost(null));
        assertTrue(ArgoConstants.isArgoTeam(ArgoConstants.DEFAULT_TEAM_CALL_NUMBER));
        assertFalse(ArgoConstants.isArgoTeam("Z1234"));

        // An empty call number is ignored, so Z777 stays and amIHost is still true. In the same
        // way, a null user info leaves the earlier one in place.
        ArgoConstants.setMyCallNumber("Z777");
        ArgoConstants.setMyCallNumber("");
        assertTrue(ArgoConstants.amIHost());

        UserInfo me = new UserInfo();
        ArgoConstants.setMyUserInfo(me);
        ArgoConstants.setMyUserInfo(null);
        assertEquals(me, ArgoConstants.MY_USER_INFO);
    }

    @Test
    public void filePathsLieInTheAppsFolders() {
        Context context = RuntimeEnvironment.getApplication();
        // The download path ends with a separator, so file names are appended directly. The share
        // path is that path plus ".share".
        assertTrue(ArgoConstants.initFilePath(context));
        assertTrue(ArgoConstants.CONTENT_DOWNLOAD_PATH.endsWith(File.separator));
        assertTrue(ArgoConstants.CONTENT_DOWNLOAD_PATH.startsWith(context.getExternalFilesDir(null).getParent()));
        assertEquals(ArgoConstants.CONTENT_DOWNLOAD_PATH + ".share", ArgoConstants.CONTENT_SHARE_PATH);
        assertEquals(context.getCacheDir() + "/guroja/vcache/", ArgoConstants.CONTENT_VIDEO_PATH);
        assertEquals(context.getFilesDir() + "/ArgoItem", ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH);
    }
}
