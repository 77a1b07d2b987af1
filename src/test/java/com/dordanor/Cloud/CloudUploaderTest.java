/*
 * Robolectric tests of CloudUploader against the CloudServer stub. A password reset for an unknown
 * mail must fail with a message. A processed photo is backed up, deleted locally once cloud-only
 * mode is on, downloaded back, and shared through a page the stub serves. setUp starts the stub,
 * puts its url in the dordanor.cloud.url property, starts the app past onboarding and builds a
 * fresh uploader; tearDown stops the stub and clears the property.
 */
package com.dordanor.Cloud;

import com.dordanor.Content.Album;
import com.dordanor.Content.AlbumTest;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.MainActivity;
import com.dordanor.MainActivityTest;
import com.dordanor.stubs.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CloudUploaderTest {
    private CloudServer mServer;
    private CloudUploader mCloud;

    @Before
    public void setUp() throws Exception {
        mServer = new CloudServer(0);
        System.setProperty("dordanor.cloud.url", mServer.url());
        // The activity is started before the uploader is built; its return value is not kept.
        MainActivityTest.startAfterOnboarding();
        mCloud = new CloudUploader();
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("dordanor.cloud.url");
    }

    @Test
    public void resetForAnUnknownMailFailsWithAMessage() {
        try {
            mCloud.resetPassword("nobody@example.com");
            // Reaching fail means resetPassword returned normally, which the test counts as wrong.
            fail();
        } catch (Exception e) {
            assertNotNull(e.getMessage());
        }
    }

    @Test
    public void backedUpPhotoComesBackAndSharesAreServed() throws Exception {
        File dir = AlbumTest.albumWithShot();
        AlbumTest.process(dir);
        List<AnnotatedQuad> quads = Album.parseDirectory(dir).getQuads();
        File photo = new File(quads.get(0).getExtractedFile());

        // Before any upload, the status holds a BytesLeft value.
        assertFalse(mCloud.getUploadStatus().isNull("BytesLeft"));
        mCloud.updateUserPlan("{\"autoRenewing\":true}");
        mCloud.activateCloudOnly();
        // Polls up to 500 times at 10 ms, about 5 s, until the local photo is gone after upload.
        for (int i = 0; i < 500 && photo.exists(); i++) Thread.sleep(10);
        assertFalse(photo.exists());
        // Once the backup is done, the status reports BytesLeft as null.
        assertTrue(mCloud.getUploadStatus().isNull("BytesLeft"));

        final CountDownLatch done = new CountDownLatch(1);
        // The latch counts down only on success, so a failed download or a timeout fails the
        // await.
        assertTrue(mCloud.downloadFile(photo.getAbsolutePath(), null, false, new CloudUploader.FileDownloadCallback() {
            @Override
            public void afterDownload(String fileName, boolean success) {
                if (success) done.countDown();
            }
        }));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(photo.exists());

        JSONObject share = mCloud.generateShare(Album.parseDirectory(dir), quads.toArray(new AnnotatedQuad[0]), true);
        // Fetching the share URL over HTTP returns the stub's page, which must hold an img tag.
        try (InputStream is = new URL(share.getString("URL")).openStream()) {
            // The \A delimiter makes the scanner return the whole stream as one token.
            assertTrue(new java.util.Scanner(is).useDelimiter("\\A").next().contains("<img"));
        }
        assertTrue(share.getString("HTML").contains(share.getString("URL")));
    }
}
