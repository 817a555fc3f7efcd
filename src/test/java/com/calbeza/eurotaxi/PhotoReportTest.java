package com.calbeza.eurotaxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.calbeza.eurotaxi.model.PhotoType;
import com.calbeza.eurotaxi.photo.PhotoReviewFragmentBase;
import com.calbeza.taxiLimon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import dispatchstub.Dispatch;
import dispatchstub.DispatchServer;

/**
 * Issue 10: a driver the dispatcher asks for a photo report photographs each slot before working.
 * The stub server runs in-process; the test plays the camera app (it writes a JPEG into the
 * EXTRA_OUTPUT uri through the FileProvider and returns RESULT_OK).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoReportTest {
    private DispatchServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new DispatchServer().start(0);
        server.pointAppHere();
        app = RuntimeEnvironment.getApplication();
        ReasonRepository.getInstance(app).clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider keeps the roots it read in a static map; each test has another files dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void driverAskedForPhotosSendsThemAndReachesWorkAndIsNotAskedAgain() throws Exception {
        server.dispatch.requestPhotos("101", reason("car", "front", "back"));
        LoginActivity_ login = logIn();
        ShadowActivity.IntentForResult reportStart = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(PhotoReportActivity_.class.getName(), reportStart.intent.getComponent().getClassName());
        PhotoReportActivity_ report = Robolectric.buildActivity(PhotoReportActivity_.class, reportStart.intent).setup().get();

        View send = report.findViewById(R.id.send_button);
        photograph(report, 1);
        assertFalse(send.isEnabled());
        photograph(report, 2);
        File front = new File(app.getFilesDir(), "photoReportImages/front.jpg");
        byte[] frontBytes = Files.readAllBytes(front.toPath());
        assertTrue(send.isEnabled());

        send.performClick();
        waitFor(report::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
        assertArrayEquals(frontBytes, server.dispatch.photo("/photos/101/car/front.jpg"));
        assertNotNull(server.dispatch.photo("/photos/101/car/back.jpg"));

        shadowOf(login).receiveResult(reportStart.intent, Activity.RESULT_OK, null);
        waitFor(login::isFinishing);
        assertFalse(front.exists());

        LoginActivity_ next = logIn();
        waitFor(next::isFinishing);
        assertNull(shadowOf(next).getNextStartedActivityForResult());
    }

    @Test
    public void refusedUploadShowsTheFailureAndKeepsThePhotos() throws Exception {
        server.dispatch.requestPhotos("101", reason("car", "front"));
        server.dispatch.refusePhotoReports("Not now");
        LoginActivity_ login = logIn();
        PhotoReportActivity_ report = Robolectric.buildActivity(PhotoReportActivity_.class,
                shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
        photograph(report, 1);

        report.findViewById(R.id.send_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.report_sending_failed), shadowOf(dialog).getMessage().toString());
        assertFalse(report.isFinishing());
        PhotoType front = ReasonRepository.getInstance(app).findPhotoType("front");
        assertTrue(new File(front.getLocalPath()).exists());
        assertNull(server.dispatch.photo("/photos/101/car/front.jpg"));
    }

    private static Dispatch.PhotoReason reason(String id, String... typeIds) {
        Dispatch.PhotoReason reason = new Dispatch.PhotoReason();
        reason.id = id;
        reason.name = "Car check";
        for (String typeId : typeIds) {
            Dispatch.PhotoType type = new Dispatch.PhotoType();
            type.id = typeId;
            type.name = typeId + " side";
            reason.typeList.add(type);
        }
        return reason;
    }

    /** Driver 101 logs in on the login screen; returns once the server's answer was handled. */
    private LoginActivity_ logIn() throws Exception {
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        ((EditText) login.findViewById(R.id.callSignEditText)).setText("101");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("alpha");
        login.findViewById(R.id.startWorkButton).performClick();
        waitFor(() -> login.isFinishing() || shadowOf(login).peekNextStartedActivityForResult() != null);
        return login;
    }

    /** Taps the slot, plays the camera, then confirms the photo with ok. */
    private void photograph(PhotoReportActivity_ report, int position) throws Exception {
        RecyclerView list = report.findViewById(R.id.photos_recycler_view);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        waitFor(() -> shadowOf(report).peekNextStartedActivityForResult() != null);
        Intent capture = shadowOf(report).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(fileOf(output))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(report).receiveResult(capture, Activity.RESULT_OK, new Intent());
        PhotoReviewFragmentBase review = (PhotoReviewFragmentBase) report.getSupportFragmentManager()
                .findFragmentByTag(PhotoReviewFragmentBase.TAG);
        View ok = review.getView().findViewById(R.id.ok_button);
        waitFor(() -> ok.getVisibility() == View.VISIBLE && ok.isEnabled());
        ok.performClick();
        waitFor(() -> report.getSupportFragmentManager().findFragmentByTag(PhotoReviewFragmentBase.TAG) == null
                && list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.photo_state_image_view).getVisibility() == View.VISIBLE);
    }

    /** The file a content uri of the app's FileProvider stands for, as the provider finds it. */
    private File fileOf(Uri uri) throws Exception {
        Method strategy = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
        strategy.setAccessible(true);
        Object paths = strategy.invoke(null, app, uri.getAuthority());
        Method toFile = paths.getClass().getDeclaredMethod("getFileForUri", Uri.class);
        toFile.setAccessible(true);
        return (File) toFile.invoke(paths, uri);
    }

    /** Background tasks run on real threads; their UI halves wait on the paused main looper. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }
}
