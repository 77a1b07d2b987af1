/*
 * Talks to the server over HTTP, with JSON bodies under /api/ and raw file bytes under
 * /files/<token>/<name>, where name is the file's path relative to the library. Account calls go
 * through call() with the device token added by withToken(), and their results are cached in the
 * default user prefs, which the getters read without the network. Backup compares the album files
 * with the Uploaded map in prefs, PUTs each missing one and records it; in cloud-only mode it then
 * deletes uploaded full-size JPEGs, which downloadFile can fetch back. Network methods block and
 * belong on a worker thread; the async ones start their own daemon threads.
 */
package com.dordanor.Cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.dordanor.Application;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.FileUtils;
import com.dordanor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The app's client of its cloud: the device's account (made before any login), login and the
 * user's details, the backup plan, the backup of the library's photos, download of files kept only
 * in the cloud, share links and device commands. The account lives in the default user prefs; the
 * server's address is the cloud_url resource unless the system property dordanor.cloud.url is set.
 */
public class CloudUploader {

    private static final String TAG = "CloudUploader";

    public enum LoginResult { LOGIN_OK, LOGIN_ERROR_BAD_PASSWORD, LOGIN_ERROR_NO_CLOUD, LOGIN_ERROR_UNKNOWN_FB_ID }

    public enum ChangeMailResult { OK, MAIL_EXISTS_WITH_PASSWORD, MAIL_EXISTS_NO_PASSWORD, MAIL_ASSOCIATED_WITH_FB }

    public interface FileDownloadCallback {
        void afterDownload(String fileName, boolean success);
    }

    /**
     * Downloads in flight, keyed by local path, with the callbacks waiting on each; guarded by its
     * own lock.
     */
    private final Map<String, List<FileDownloadCallback>> mDownloads = new HashMap<>();

    private static UserPrefs prefs() {
        return Library.getDefaultUserPrefs();
    }

    private static String serverUrl() {
        return System.getProperty("dordanor.cloud.url", Application.get().getString(R.string.cloud_url));
    }

    /**
     * Posts a JSON request to the server and returns its JSON answer; an answer with "Error"
     * throws with that message.
     */
    @WorkerThread
    private static JSONObject call(@NonNull String name, @NonNull JSONObject request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + "/api/" + name).openConnection();
        // Enabling output makes HttpURLConnection send a POST carrying the JSON body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
            os.write(request.toString().getBytes("UTF-8"));
        }
        // read() throws for HTTP 400 and above before any JSON is parsed, so transport failures
        // surface as IOException and server-reported ones through the Error field.
        JSONObject answer = new JSONObject(new String(read(c), "UTF-8"));
        if (answer.has("Error")) {
            throw new Exception(answer.getString("Error"));
        }
        return answer;
    }

    private static byte[] read(HttpURLConnection c) throws IOException {
        // getResponseCode sends the request if it has not gone out yet, so download GETs are sent
        // here.
        if (c.getResponseCode() >= 400) {
            throw new IOException("HTTP " + c.getResponseCode());
        }
        try (InputStream is = c.getInputStream()) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until the stream is exhausted.
            for (int n; (n = is.read(buf)) > 0; ) os.write(buf, 0, n);
            return os.toByteArray();
        }
    }

    /**
     * This device's account token; an anonymous account is made for it on first use.
     */
    @WorkerThread
    private static synchronized String token() throws Exception {
        // The class lock keeps two threads from each creating a device account on first use; the
        // token is flushed before it is returned, so a restart reuses it.
        String token = prefs().getString("CloudToken");
        if (token == null) {
            token = call("device", new JSONObject()).getString("Token");
            prefs().put("CloudToken", token);
            prefs().flush();
        }
        return token;
    }

    private static JSONObject withToken() throws Exception {
        return new JSONObject().put("Device", token());
    }

    private void storeAccount(JSONObject account) {
        UserPrefs p = prefs();
        // Fields missing from the answer keep the stored token and mail, but the names fall back
        // to empty and PlanActive to false.
        p.put("CloudToken", account.optString("Token", p.getString("CloudToken")));
        p.put("UserMail", account.optString("Mail", getUserMail()));
        p.put("FirstName", account.optString("FirstName", ""));
        p.put("LastName", account.optString("LastName", ""));
        p.put("PlanActive", account.optBoolean("PlanActive"));
        // The plan start is kept as a double of milliseconds and read back by getBackupPlanStart.
        if (account.has("PlanStart")) p.put("BackupPlanStart", account.optDouble("PlanStart"));
        p.flush();
    }

    // Account

    @NonNull
    public String getUserMail() {
        return prefs().getString("UserMail", "");
    }

    /**
     * An account with an active cloud plan.
     */
    public boolean isLoggedIn() {
        // Reads only the cached flag, so it reflects the last login or purchase without asking the
        // server.
        return prefs().getBoolean("PlanActive");
    }

    @NonNull
    public String getUserFirstName() {
        return prefs().getString("FirstName", "");
    }

    @NonNull
    public String getUserLastName() {
        return prefs().getString("LastName", "");
    }

    @NonNull
    public String getUserDisplayName() {
        // Trimming leaves a single name, or an empty string when neither is set.
        return (getUserFirstName() + " " + getUserLastName()).trim();
    }

    public String getUserPhoto() {
        return prefs().getString("UserPhoto", "");
    }

    public void setUserPhoto(String photo) {
        prefs().put("UserPhoto", photo);
    }

    @Nullable
    public Date getBackupPlanStart() {
        return prefs().hasKey("BackupPlanStart") ? new Date((long) prefs().getDouble("BackupPlanStart")) : null;
    }

    @WorkerThread
    public LoginResult tryLogin(String mail, String password, String fbToken, String purchaseInfo) {
        try {
            JSONObject answer = call("login", withToken().put("Mail", mail).put("Password", password)
                    .put("FBToken", fbToken).put("PurchaseInfo", purchaseInfo));
            // valueOf throws on an unknown result name, which the catch turns into
            // LOGIN_ERROR_NO_CLOUD like any network failure.
            LoginResult result = LoginResult.valueOf(answer.getString("Result"));
            if (result == LoginResult.LOGIN_OK) {
                storeAccount(answer);
                // A successful login starts uploading at once; backup returns early unless the
                // stored account has an active plan.
                startBackup();
            }
            return result;
        } catch (Exception e) {
            Log.d(TAG, "login failed", e);
            return LoginResult.LOGIN_ERROR_NO_CLOUD;
        }
    }

    /**
     * Gives this device's account the mail, unless another account holds it.
     */
    @WorkerThread
    public ChangeMailResult tryChangeUserMail(String mail) throws Exception {
        // Unlike login, failures here propagate to the caller.
        ChangeMailResult result = ChangeMailResult.valueOf(call("changeMail", withToken().put("Mail", mail)).getString("Result"));
        if (result == ChangeMailResult.OK) {
            prefs().put("UserMail", mail);
            prefs().flush();
        }
        return result;
    }

    @WorkerThread
    public void resetPassword(String mail) throws Exception {
        // Sent without the device token, with just the mail.
        call("resetPassword", new JSONObject().put("Mail", mail));
    }

    /**
     * FirstName, LastName, Password, FBBusinessToken, FBName, UserMail; the local copy changes at once.
     */
    public void updateUserDetailsAsync(final JSONObject details) {
        // Only the names and mail are cached here; the other fields go only to the server.
        if (details.has("FirstName")) prefs().put("FirstName", details.optString("FirstName"));
        if (details.has("LastName")) prefs().put("LastName", details.optString("LastName"));
        if (details.has("UserMail")) prefs().put("UserMail", details.optString("UserMail"));
        prefs().flush();
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject request = withToken();
                    // Every key in details is copied into the request, so the server receives
                    // whatever the caller put there.
                    for (Iterator<String> keys = details.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        request.put(key, details.get(key));
                    }
                    call("userDetails", request);
                } catch (Exception e) {
                    Log.d(TAG, "user details not sent", e);
                }
            }
        });
    }

    /**
     * The plan is active here at once; the server hears of the purchase in the background.
     */
    public void updateUserPlan(final String purchaseInfo) {
        // Set locally before the server is told, so isLoggedIn is true even if the call below
        // fails.
        prefs().put("PlanActive", true);
        prefs().put("BackupPlanStart", (double) System.currentTimeMillis());
        prefs().flush();
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    call("plan", withToken().put("PurchaseInfo", purchaseInfo));
                    // Backup starts only after the server accepted the plan; an exception skips
                    // it.
                    startBackup();
                } catch (Exception e) {
                    Log.d(TAG, "plan not sent", e);
                }
            }
        });
    }

    /**
     * Forgets the account and clears the photos on this device; the cloud keeps them.
     */
    @WorkerThread
    public void logout() {
        // Removing Uploaded as well means a later account starts its backup from nothing.
        for (String key : new String[] { "CloudToken", "UserMail", "FirstName", "LastName", "UserPhoto", "PlanActive", "BackupPlanStart", "CloudOnly", "Uploaded" }) {
            prefs().remove(key);
        }
        prefs().flush();
        for (File album : Library.getDefault().listAlbums()) {
            FileUtils.deleteFile(album, false);
        }
    }

    // Backup

    public static boolean getBackupOnCell() {
        // Kept outside the account keys, so logout leaves this setting in place.
        return prefs().getBoolean("BackupOnCell");
    }

    public static void setBackupOnCell(boolean onCell) {
        prefs().put("BackupOnCell", onCell);
        prefs().flush();
    }

    private static String cloudName(File file) {
        // E.g. library /lib and file /lib/Trip/1.jpg give Trip/1.jpg, the name used both in
        // Uploaded and in file URLs.
        return Library.getDefault().getPath().toURI().relativize(file.toURI()).getPath();
    }

    /**
     * The library's photo files that the cloud does not hold yet.
     */
    private List<File> pendingFiles() {
        JSONObject uploaded = uploaded();
        List<File> files = new ArrayList<>();
        for (File album : Library.getDefault().listAlbums()) {
            File[] inAlbum = album.listFiles();
            // listFiles returns null for a folder that cannot be listed, and that folder is
            // skipped.
            if (inAlbum == null) continue;
            for (File f : inAlbum) {
                // Only plain files directly in an album count; subfolders are not descended into.
                if (f.isFile() && !uploaded.has(cloudName(f))) files.add(f);
            }
        }
        return files;
    }

    private JSONObject uploaded() {
        try {
            // A missing or unparsable Uploaded value counts as nothing uploaded.
            return new JSONObject(prefs().getString("Uploaded", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * "BytesLeft" is there only while photos wait for backup, "FilesLeft" with it.
     */
    @NonNull
    public JSONObject getUploadStatus() {
        JSONObject status = new JSONObject();
        long bytes = 0;
        List<File> pending = pendingFiles();
        // Sizes are read from disk now, so the total is the current size of the pending files.
        for (File f : pending) bytes += f.length();
        try {
            if (!pending.isEmpty()) status.put("BytesLeft", bytes).put("FilesLeft", pending.size());
        } catch (Exception ignore) {
        }
        return status;
    }

    private static void inBackground(Runnable r) {
        // Daemon threads do not keep the process alive.
        Thread t = new Thread(r, "CloudUploader");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Uploads what waits, while the plan is active.
     */
    public void startBackup() {
        inBackground(new Runnable() {
            @Override
            public void run() {
                backup();
            }
        });
    }

    @WorkerThread
    synchronized void backup() {
        // The instance lock runs one backup at a time; a second run waits and then rereads
        // pendingFiles, so it skips what the first recorded.
        if (!isLoggedIn()) return;
        try {
            for (File f : pendingFiles()) {
                upload(f);
                // Uploaded is read and written again after each file, adding the file's size under
                // its cloud name.
                JSONObject uploaded = uploaded().put(cloudName(f), f.length());
                prefs().put("Uploaded", uploaded.toString());
            }
            prefs().flush();
            // Deletion runs only after every pending file went up; an exception skips it.
            if (getCloudOnly()) dropUploadedPhotos();
        } catch (Exception e) {
            Log.d(TAG, "backup stopped", e);
        }
    }

    private static String fileUrl(String token, String name) throws Exception {
        // The token is URL-encoded, while the name keeps its slashes as path segments.
        return serverUrl() + "/files/" + URLEncoder.encode(token, "UTF-8") + "/" + name;
    }

    @WorkerThread
    private void upload(File f) throws Exception {
        byte[] bytes = FileUtils.loadFile(f);
        // A file that cannot be loaded is skipped without an error.
        if (bytes == null) return;
        HttpURLConnection c = (HttpURLConnection) new URL(fileUrl(token(), cloudName(f))).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(bytes);
        }
        // The body is ignored; read is called for its status check.
        read(c);
    }

    public boolean getCloudOnly() {
        return prefs().getBoolean("CloudOnly");
    }

    /**
     * From now on the full-size photos and shots stay only in the cloud once uploaded.
     */
    public void activateCloudOnly() {
        prefs().put("CloudOnly", true);
        prefs().flush();
        startBackup();
    }

    private void dropUploadedPhotos() {
        JSONObject uploaded = uploaded();
        for (Iterator<String> names = uploaded.keys(); names.hasNext(); ) {
            File f = new File(Library.getDefault().getPath(), names.next());
            String name = f.getName();
            // Only full-size JPEGs are deleted; names ending in _thumb.jpg or _thumb2.jpg stay on
            // the device.
            if (name.endsWith(".jpg") && !name.endsWith("_thumb.jpg") && !name.endsWith("_thumb2.jpg")) {
                f.delete();
            }
        }
    }

    /**
     * Fetches a file kept only in the cloud back to localPath. False when the download cannot
     * start (then the callback is not called), else the callback runs once, after the file
     * exists; requests for a path already coming are joined.
     */
    public boolean downloadFile(@NonNull final String localPath, @Nullable String cloudPath, boolean highPriority, @Nullable FileDownloadCallback callback) {
        final File file = new File(localPath);
        // Only files recorded as uploaded can be fetched; anything else returns false before any
        // thread starts.
        if (!uploaded().has(cloudName(file))) {
            return false;
        }
        synchronized (mDownloads) {
            List<FileDownloadCallback> waiting = mDownloads.get(localPath);
            // A download for this path is already running, so this request only adds its callback.
            if (waiting != null) {
                if (callback != null) waiting.add(callback);
                return true;
            }
            waiting = new ArrayList<>();
            if (callback != null) waiting.add(callback);
            // Registered before the thread starts, so a request arriving in the meantime joins it.
            mDownloads.put(localPath, waiting);
        }
        inBackground(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(fileUrl(token(), cloudName(file))).openConnection();
                    // The file is written only after the whole body was read; an HTTP error or
                    // exception leaves success false.
                    success = FileUtils.atomicWriteFile(read(c), file);
                } catch (Exception e) {
                    Log.d(TAG, "download failed", e);
                }
                List<FileDownloadCallback> waiting;
                synchronized (mDownloads) {
                    // Removed under the lock before the callbacks run, so a request made from a
                    // callback starts a new download.
                    waiting = mDownloads.remove(localPath);
                }
                // Callbacks run on the download thread, each with the same outcome.
                for (FileDownloadCallback cb : waiting) cb.afterDownload(localPath, success);
            }
        });
        return true;
    }

    // Sharing and devices

    /**
     * Uploads the photos and makes a link to them: {"URL"} and, when asked, {"HTML"}; null on failure.
     */
    @WorkerThread
    @Nullable
    public JSONObject generateShare(@NonNull Album album, @NonNull AnnotatedQuad[] quads, boolean asHTML) {
        try {
            JSONArray names = new JSONArray();
            for (AnnotatedQuad q : quads) {
                // Each quad's extracted photo is uploaded again before sharing, whether or not
                // backup already sent it.
                File photo = new File(q.getExtractedFile());
                upload(photo);
                names.put(cloudName(photo));
            }
            JSONObject answer = call("share", withToken().put("Files", names).put("Title", album.getTitle()));
            JSONObject share = new JSONObject().put("URL", answer.getString("URL"));
            // The HTML is a single link whose text is the album title.
            if (asHTML) share.put("HTML", "<a href=\"" + answer.getString("URL") + "\">" + album.getTitle() + "</a>");
            return share;
        } catch (Exception e) {
            Log.d(TAG, "share failed", e);
            return null;
        }
    }

    /**
     * Sends a command for this device, such as RegisterFCMToken with its Token.
     */
    @WorkerThread
    public static void executeCommand(String command, String key, String value) throws Exception {
        // The value goes under the caller's key, next to the command name and the device token.
        call("command", withToken().put("Command", command).put(key, value));
    }
}
