/*
 * Robolectric tests of the child's Profile screen and its edit screen. Each test starts the stub
 * server and opens a child with StudentTest.openChild, which lands on Profile. openEdit taps the
 * pencil and waits for the edit form. takePicture plays the camera app's part: it answers the
 * camera intent by copying a stub image into the file the app named. StudentParentsTest reuses
 * selected. Results are checked on screen, in the saved students.json, in the stub server's log
 * and, for pictures, on disk.
 */
package com.zalmelix.kgs_connect;

import static com.zalmelix.kgs_connect.StudentTest.openChild;
import static com.zalmelix.kgs_connect.StudentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** J22 and J23: the child's profile, and its revision request with a new picture. */
@RunWith(RobolectricTestRunner.class)
public class StudentProfileTest
{
    /**
     * Stops the stub server after each test; a test may also call StubServer.stop itself to make a
     * save fail.
     */
    @Rule
    public final TestRule trServer = StubServer.stoppedAfterEachTest();

    /** Taps the profile's pencil and waits until the edit screen has loaded the profile. */
    static View openEdit(Student aStudent) throws Exception
    {
        // The pencil is looked up on the whole activity, so Profile must be the current screen.
        aStudent.findViewById(R.id.ivEdit).performClick();
        // Waits for the submit button to exist and be enabled, which is the sign used here that
        // the form has been filled.
        assertTrue(Screens.waitFor(() -> aStudent.findViewById(R.id.btnSubmit) != null && aStudent.findViewById(R.id.btnSubmit).isEnabled()));
        return aStudent.findViewById(R.id.flScreen);
    }

    static String selected(View vRoot, int iSpinner)
    {
        // Answers the selected item's text. This fails with a NullPointerException when the
        // spinner has no selection, since getSelectedItem then returns null.
        return ((Spinner) vRoot.findViewById(iSpinner)).getSelectedItem().toString();
    }

    /** Takes a picture with the camera app: picks "Take Photo" and answers with a picture where the app asked for it. */
    static File takePicture(Student aStudent) throws Exception
    {
        // Prepares the public Pictures folder in Robolectric's external storage, where the picture
        // file is written below.
        Screens.putPublicFoldersInExternalStorage();
        aStudent.findViewById(R.id.ivTakePic).performClick();
        // Item 0 of the chooser dialog is the camera choice; clicking it makes the app start the
        // camera for a result.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // Robolectric records the started intent instead of running a camera, so the test has to
        // supply the picture itself.
        IntentForResult ifrCamera = shadowOf(aStudent).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ifrCamera.intent.getAction());
        // The app passes the target Uri in EXTRA_OUTPUT. Only its last path segment, the file
        // name, is used, and the path is rebuilt under Pictures and App.APP_DIR.
        Uri uPicture = ifrCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File fPicture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), App.APP_DIR + "/" + uPicture.getLastPathSegment());
        // Copies the stub image to that place, as a camera app would write it, replacing any file
        // left by an earlier call.
        Files.copy(Paths.get("stubs/files/boy.png"), fPicture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Delivers RESULT_OK with no data intent, because with EXTRA_OUTPUT the picture is read
        // from the file rather than from the result.
        shadowOf(aStudent).receiveResult(ifrCamera.intent, Activity.RESULT_OK, null);
        // waitFor with a condition that is true at once is used to let the activity handle the
        // result before the file is returned.
        Screens.waitFor(() -> true);
        // Answers the file so callers can check whether the app kept or deleted it.
        return fPicture;
    }

    @Test
    public void profileShowsChildInStatusColourAndHomeworkButtonOpensHomework() throws Exception
    {
        StubServer.start("api/parents/");
        // Opening a child lands on Profile, so no drawer pick is needed.
        Student aStudent = openChild("Ali Imran");
        View vProfile = aStudent.findViewById(R.id.flScreen);
        assertEquals("KGS-2019-101", text(vProfile, R.id.tvRegistrationNo));
        assertEquals("Grade 5 (A)", text(vProfile, R.id.tvClassSection));
        assertEquals("14-03-2016", text(vProfile, R.id.tvDateOfBirth));
        assertEquals("House 12, Street 4, Kohinoor City\nFaisalabad 38000", text(vProfile, R.id.tvAddress));
        assertEquals("Tariq Ahmed", text(vProfile, R.id.tvEmergencyName));
        assertEquals("Active", text(vProfile, R.id.tvStatus));
        // Colours are compared as ints from Color.parseColor; for this active child the status
        // text and the background differ.
        assertEquals(Color.parseColor("#222222"), ((TextView) vProfile.findViewById(R.id.tvStatus)).getCurrentTextColor());
        assertEquals(Color.parseColor("#e96800"), ((ColorDrawable) vProfile.findViewById(R.id.llBackground).getBackground()).getColor());
        // isShown also needs every ancestor to be visible, so it checks what the user actually
        // sees.
        assertTrue(vProfile.findViewById(R.id.llEditOption).isShown());
        assertFalse(vProfile.findViewById(R.id.llEditMessage).isShown());

        // The homework button switches to the Homework fragment and also checks the Homework
        // drawer item.
        vProfile.findViewById(R.id.fabHomework).performClick();
        assertTrue(Screens.waitFor(() -> aStudent.getCurrentFragment().equals("Homework")));
        assertTrue(aStudent.navigationView.getMenu().findItem(R.id.iHomework).isChecked());
    }

    @Test
    public void withdrawnChildShowsInItsColourWithoutEditing() throws Exception
    {
        StubServer.start("api/parents/");
        // Logs in as a second parent, whose child is withdrawn.
        Student aStudent = openChild(StudentTest.home("03219876543", "secret2"), "Hamza Khalid");
        View vProfile = aStudent.findViewById(R.id.flScreen);
        // For a withdrawn child, the status text and the background share one colour.
        assertEquals(Color.parseColor("#1e2830"), ((TextView) vProfile.findViewById(R.id.tvStatus)).getCurrentTextColor());
        assertEquals(Color.parseColor("#1e2830"), ((ColorDrawable) vProfile.findViewById(R.id.llBackground).getBackground()).getColor());
        // Neither the edit option nor the pending message shows, so a withdrawn profile offers no
        // editing.
        assertFalse(vProfile.findViewById(R.id.llEditOption).isShown());
        assertFalse(vProfile.findViewById(R.id.llEditMessage).isShown());
    }

    @Test
    public void editedProfileWithCameraPictureIsSentAndShownPending() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Sara Imran");
        View vEdit = openEdit(aStudent);
        assertEquals("03001234567", text(vEdit, R.id.etMobile));
        // The edit form shows the date of birth as year-month-day, while the profile screen shows
        // day-month-year.
        assertEquals("2018-09-22", text(vEdit, R.id.etDateOfBirth));
        assertEquals("Faisalabad", selected(vEdit, R.id.spnrCity));
        assertEquals("Kohinoor City", selected(vEdit, R.id.spnrTown));
        assertEquals("O+", selected(vEdit, R.id.spnrBloodGroup));
        assertEquals("Islam", selected(vEdit, R.id.spnrReligion));
        assertEquals("Uncle", selected(vEdit, R.id.spnrEmergencyRelation));
        assertEquals("Peoples Colony", selected(vEdit, R.id.spnrEmergencyTown));

        ((EditText) vEdit.findViewById(R.id.etMobile)).setText("03005550001");
        // Tapping the date field opens a DatePickerDialog instead of a keyboard; the test waits
        // until it is the latest dialog.
        vEdit.findViewById(R.id.etDateOfBirth).performClick();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog dpdBirth = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 8 is September and the field must then read
        // 2018-09-23.
        dpdBirth.updateDate(2018, 8, 23);
        dpdBirth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.waitFor(() -> text(vEdit, R.id.etDateOfBirth).equals("2018-09-23")));
        File fPicture = takePicture(aStudent);
        // Once a picture is attached, the delete icon shows.
        assertTrue(vEdit.findViewById(R.id.ivDelete).isShown());

        vEdit.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Screens.waitFor(() -> "Your Request has been Submitted successfully".equals(ShadowToast.getTextOfLatestToast())));
        // Gives the return to Profile time to finish before the current fragment is read.
        Screens.idleFor(100);
        assertEquals("Profile", aStudent.getCurrentFragment());
        View vProfile = aStudent.findViewById(R.id.flScreen);
        assertTrue(vProfile.findViewById(R.id.llEditMessage).isShown());
        assertFalse(vProfile.findViewById(R.id.llEditOption).isShown());
        // Only the child with id 102 must get PersonalInfo RevisionRequest Y; every other saved
        // child keeps N.
        JSONArray jaStudents = new JSONArray(Common.readFile(aStudent, "students.json"));
        for (int i = 0; i < jaStudents.length(); i++)
        {
            assertEquals(jaStudents.getJSONObject(i).getString("Id").equals("102") ? "Y" : "N",
                    jaStudents.getJSONObject(i).getJSONObject("PersonalInfo").getString("RevisionRequest"));
        }
        // The server log names the picture by the file name the camera wrote.
        assertTrue(StubServer.log().contains("(Student) for student 102, picture " + fPicture.getName()));
        // After a successful send, the app has deleted the camera file.
        assertFalse(fPicture.exists());
    }

    @Test
    public void theEditScreenOutlivesBeingRecreatedWithItsChangedCityAndTown() throws Exception
    {
        StubServer.start("api/parents/");
        // Builds a second Student from the first one's intent through an ActivityController, which
        // can recreate it as a configuration change would.
        ActivityController<Student> cStudent = Robolectric.buildActivity(Student.class, openChild("Sara Imran").getIntent()).setup();
        View vEdit = openEdit(cStudent.get());
        ((Spinner) vEdit.findViewById(R.id.spnrCity)).setSelection(2);
        // City position 2 reloads the town list. Waiting for five towns makes sure that list is in
        // place before a town is picked.
        assertTrue(Screens.waitFor(() -> ((Spinner) vEdit.findViewById(R.id.spnrTown)).getCount() == 5));
        ((Spinner) vEdit.findViewById(R.id.spnrTown)).setSelection(2);
        // Recreation rebuilds the fragments; the edit screen must come back with the chosen city
        // and town, not the ones it loaded.
        cStudent.recreate();
        assertTrue(Screens.waitFor(() -> cStudent.get().findViewById(R.id.btnSubmit).isEnabled()));
        View vRecreated = cStudent.get().findViewById(R.id.flScreen);
        // The town spinner may be filled after the city, so its value is waited for first; the
        // asserts below do the checking.
        Screens.waitFor(() -> selected(vRecreated, R.id.spnrTown).equals("Johar Town"));
        assertEquals("Lahore", selected(vRecreated, R.id.spnrCity));
        assertEquals("Johar Town", selected(vRecreated, R.id.spnrTown));
        assertEquals("ProfileEdit", cStudent.get().getCurrentFragment());
    }

    @Test
    public void invalidFieldsAreNotSentAndAFailedSaveCanBeRetried() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Sara Imran");
        View vEdit = openEdit(aStudent);
        ((EditText) vEdit.findViewById(R.id.etMobile)).setText("04005550001");
        // An eleven-digit number with a different prefix from the loaded 03001234567 is refused as
        // a mobile.
        vEdit.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Screens.waitFor(() -> "Please enter a valid Mobile Number".equals(Screens.snackbar(aStudent))));
        ((EditText) vEdit.findViewById(R.id.etMobile)).setText("");
        ((EditText) vEdit.findViewById(R.id.etAddress)).setText("");
        Screens.forgetSnackbars();
        // With both the mobile and the address cleared, the address message is the one shown.
        vEdit.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Screens.waitFor(() -> "Please enter the Address".equals(Screens.snackbar(aStudent))));
        // None of the refused taps sent a save to the server.
        assertFalse(StubServer.log().contains("save-student-profile.php"));

        ((EditText) vEdit.findViewById(R.id.etAddress)).setText("House 14, Kohinoor City");
        // Stopping the stub server makes the otherwise valid save fail on the network.
        StubServer.stop();
        Screens.forgetSnackbars();
        vEdit.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Screens.waitFor(() -> "An ERROR occurred, please re-try".equals(Screens.snackbar(aStudent))));
        // After the failure the edit screen stays, with submit enabled, so the save can be
        // retried.
        assertEquals("ProfileEdit", aStudent.getCurrentFragment());
        assertTrue(vEdit.findViewById(R.id.btnSubmit).isEnabled());
    }

    @Test
    public void cameraPictureIsRemovedWhenDeletedOrLeftUnsent() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Sara Imran");
        View vEdit = openEdit(aStudent);
        File fPicture = takePicture(aStudent);
        // Deleting the picture removes its file at once and brings back the take-picture button.
        vEdit.findViewById(R.id.ivDelete).performClick();
        assertFalse(fPicture.exists());
        assertTrue(vEdit.findViewById(R.id.ivTakePic).isShown());

        fPicture = takePicture(aStudent);
        assertTrue(fPicture.exists());
        // Leaving the edit screen with back, without sending, returns to Profile and deletes the
        // unsent picture.
        aStudent.onBackPressed();
        assertTrue(Screens.waitFor(() -> aStudent.getCurrentFragment().equals("Profile")));
        assertFalse(fPicture.exists());
    }
}
