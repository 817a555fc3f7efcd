/*
 * Runs the photo report flow against the stub dispatch. The stub asks for photos by reason, and
 * logIn signs in and waits until the login either finishes or starts the report screen for a
 * result. photograph fills one slot by answering the capture intent with a JPEG and confirming the
 * review fragment, and the report is then sent to the stub. The first test checks the upload, the
 * removal of the local photos, and that the next login is not asked again. The second checks that
 * a refused upload keeps both the photos and the screen. setUp runs before each test so that a
 * camera resolves and FileProvider rereads its roots.
 */
package com.calbeza.eurotaxi;

import static com.calbeza.eurotaxi.DriverOnDuty.waitFor;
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calbeza.eurotaxi.model.PhotoType;
import com.calbeza.eurotaxi.photo.PhotoReviewFragmentBase;
import com.calbeza.taxiLimon.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;

import dispatchstub.Dispatch;

/**
 * A driver the dispatcher asks for a photo report photographs each slot before working.
 * The stub server runs in-process; the test plays the camera app (it writes a JPEG into the
 * EXTRA_OUTPUT uri through the FileProvider and returns RESULT_OK).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoReportTest {
    @Rule
    public final DriverOnDuty duty = new DriverOnDuty(false);
    /**
     * Java runs field initializers in declaration order, so duty must stay declared above this
     * line or app would read a null rule.
     */
    private final App app = duty.app;

    @Before
    public void setUp() throws Exception {
        // Grants CAMERA on the shadow application, so the app's permission check passes without a
        // runtime prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers a made-up activity that resolves ACTION_IMAGE_CAPTURE; Robolectric's package
        // manager resolves nothing by default, so the capture intent would otherwise find no
        // handler.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider keeps the roots it read in a static map; each test has another files dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection is needed; clearing it makes
        // FileProvider build its paths again from this test's files dir.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void driverAskedForPhotosSendsThemAndReachesWorkAndIsNotAskedAgain() throws Exception {
        // Asks driver 101 for reason "car" with two photo types, front and back, so two slots must
        // be filled before sending.
        duty.server.dispatch.requestPhotos("101", reason("car", "front", "back"));
        LoginActivity_ login = logIn();
        // The same recorded intent is used to build the report screen and, later, to hand its
        // result back to the login.
        ShadowActivity.IntentForResult reportStart = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(PhotoReportActivity_.class.getName(), reportStart.intent.getComponent().getClassName());
        PhotoReportActivity_ report = Robolectric.buildActivity(PhotoReportActivity_.class, reportStart.intent).setup().get();

        View send = report.findViewById(R.id.send_button);
        photograph(report, 1);
        // With one of the two slots filled, sending stays disabled.
        assertFalse(send.isEnabled());
        photograph(report, 2);
        // The photo is stored under filesDir/photoReportImages, named by its type id. Its bytes
        // are read now to compare them with what the stub received.
        File front = new File(app.getFilesDir(), "photoReportImages/front.jpg");
        byte[] frontBytes = Files.readAllBytes(front.toPath());
        assertTrue(send.isEnabled());

        send.performClick();
        // Sending runs asynchronously; the report finishes only after the upload.
        waitFor(report::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
        // The stub keeps uploads under /photos/<call sign>/<reason id>/<type id>.jpg, and the
        // front photo must arrive byte for byte.
        assertArrayEquals(frontBytes, duty.server.dispatch.photo("/photos/101/car/front.jpg"));
        assertNotNull(duty.server.dispatch.photo("/photos/101/car/back.jpg"));

        // Robolectric does not pass the report's result back on its own, so it is delivered to the
        // login by hand.
        shadowOf(login).receiveResult(reportStart.intent, Activity.RESULT_OK, null);
        waitFor(login::isFinishing);
        // After a successful report the local photo files are deleted, which may happen after the
        // login finishes.
        waitFor(() -> !front.exists());

        LoginActivity_ next = logIn();
        waitFor(next::isFinishing);
        // The second login finishes without starting a report, so the request was cleared by the
        // successful upload.
        assertNull(shadowOf(next).getNextStartedActivityForResult());
    }

    @Test
    public void refusedUploadShowsTheFailureAndKeepsThePhotos() throws Exception {
        duty.server.dispatch.requestPhotos("101", reason("car", "front"));
        // The stub refuses the upload with "Not now", but the dialog must show the app's own
        // failure string.
        duty.server.dispatch.refusePhotoReports("Not now");
        LoginActivity_ login = logIn();
        PhotoReportActivity_ report = Robolectric.buildActivity(PhotoReportActivity_.class,
                shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
        photograph(report, 1);

        report.findViewById(R.id.send_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.report_sending_failed), shadowOf(dialog).getMessage().toString());
        assertFalse(report.isFinishing());
        // ReasonRepository gives the path where the front photo was stored; after a refusal the
        // file must still be there.
        PhotoType front = ReasonRepository.getInstance(app).findPhotoType("front");
        assertTrue(new File(front.getLocalPath()).exists());
        assertNull(duty.server.dispatch.photo("/photos/101/car/front.jpg"));
    }

    /**
     * Builds a stub reason with the given id and name "Car check", and one photo type per id named
     * "<id> side", in the order given.
     */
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
        // Signs in with call sign 101 and password "alpha" through the rule's logIn helper on a
        // freshly set-up login screen.
        LoginActivity_ login = DriverOnDuty.logIn(Robolectric.buildActivity(LoginActivity_.class).setup().get(), "101", "alpha");
        // Either outcome ends the wait. Finishing means no report was needed; a started-for-result
        // activity means one was asked for. peek leaves the intent on the queue for the caller to
        // take.
        waitFor(() -> login.isFinishing() || shadowOf(login).peekNextStartedActivityForResult() != null);
        return login;
    }

    /** Taps the slot, plays the camera, then confirms the photo with ok. */
    private void photograph(PhotoReportActivity_ report, int position) throws Exception {
        RecyclerView list = report.findViewById(R.id.photos_recycler_view);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The slot tap starts the capture asynchronously.
        waitFor(() -> shadowOf(report).peekNextStartedActivityForResult() != null);
        // get, not peek, takes the capture request off the queue, so the next photograph call
        // waits for a new one.
        Intent capture = shadowOf(report).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a small 40 × 30 JPEG at quality 90 to the file behind EXTRA_OUTPUT, as a camera
        // app would. Any valid JPEG is enough here.
        try (OutputStream out = new FileOutputStream(fileOf(output))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result data is an empty Intent, so the app has to read the photo from the file it
        // named in EXTRA_OUTPUT.
        shadowOf(report).receiveResult(capture, Activity.RESULT_OK, new Intent());
        PhotoReviewFragmentBase review = (PhotoReviewFragmentBase) report.getSupportFragmentManager()
                .findFragmentByTag(PhotoReviewFragmentBase.TAG);
        View ok = review.getView().findViewById(R.id.ok_button);
        // The review fragment's ok button may become visible or enabled only after a delay, so it
        // is waited for before the tap.
        waitFor(() -> ok.getVisibility() == View.VISIBLE && ok.isEnabled());
        ok.performClick();
        // The slot is done once the review fragment is gone and the slot's state icon is visible.
        waitFor(() -> report.getSupportFragmentManager().findFragmentByTag(PhotoReviewFragmentBase.TAG) == null
                && list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.photo_state_image_view).getVisibility() == View.VISIBLE);
    }

    /** The file a content uri of the app's FileProvider stands for, as the provider finds it. */
    private File fileOf(Uri uri) throws Exception {
        // getPathStrategy and getFileForUri are private, so reflection reaches them. Using the
        // provider's own lookup makes the test write exactly where the app will read.
        Method strategy = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
        strategy.setAccessible(true);
        Object paths = strategy.invoke(null, app, uri.getAuthority());
        Method toFile = paths.getClass().getDeclaredMethod("getFileForUri", Uri.class);
        toFile.setAccessible(true);
        return (File) toFile.invoke(paths, uri);
    }
}
