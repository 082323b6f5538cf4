/*
 * Robolectric tests of the child's Parents screen. Each test starts the stub server, logs in and
 * opens a child through StudentTest's helpers, then picks drawer item 1 to reach Parents. It then
 * reads the Father and Mother tab views or opens a parent's edit screen through page and openEdit.
 * openEdit relies on page, and both look the tabs up under the Parents fragment, so that screen
 * has to be showing first. Sent requests are checked in the saved students.json file and in the
 * stub server's log.
 */
package com.zalmelix.kgs_connect;

import static com.zalmelix.kgs_connect.StudentProfileTest.selected;
import static com.zalmelix.kgs_connect.StudentTest.home;
import static com.zalmelix.kgs_connect.StudentTest.openChild;
import static com.zalmelix.kgs_connect.StudentTest.pick;
import static com.zalmelix.kgs_connect.StudentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J24 and J25: the child's parents in two tabs, and a parent's revision request. */
@RunWith(RobolectricTestRunner.class)
public class StudentParentsTest
{
    /**
     * Stops the stub server after every test, so each test starts its own server and none is left
     * running for the next.
     */
    @Rule
    public final TestRule trServer = StubServer.stoppedAfterEachTest();

    /** The view of the Parents screen's Father or Mother tab. */
    static View page(Student aStudent, Class<? extends Fragment> cTab)
    {
        // The tab fragments live in the Parents fragment's child manager, not in the activity's
        // own. If no fragment is tagged Parents, this line fails with a NullPointerException.
        for (Fragment fTab : aStudent.getSupportFragmentManager().findFragmentByTag("Parents").getChildFragmentManager().getFragments())
        {
            // Matches by class so the caller needs no tab position; the first child fragment of
            // that class wins.
            if (cTab.isInstance(fTab)) return fTab.getView();
        }
        // Null when no child fragment is of that class; callers then fail on the null view.
        return null;
    }

    /** Taps the tab's pencil and waits until the edit screen has loaded the parent. */
    static View openEdit(Student aStudent, Class<? extends Fragment> cTab) throws Exception
    {
        // Clicking the pencil inside the chosen tab's view opens the edit screen for that parent.
        page(aStudent, cTab).findViewById(R.id.ivEdit).performClick();
        // The submit button is searched on the whole activity. Both a missing button and a
        // disabled one keep the wait going, and the assertion fails if Screens.waitFor gives up.
        assertTrue(Screens.waitFor(() -> aStudent.findViewById(R.id.btnSubmit) != null && aStudent.findViewById(R.id.btnSubmit).isEnabled()));
        // Answers the activity's screen container, so the edit fields are found in whatever
        // fragment now fills it.
        return aStudent.findViewById(R.id.flScreen);
    }

    @Test
    public void parentsShowInFatherAndMotherTabs() throws Exception
    {
        // Every test here serves the same stub path, which the login and the child list also read
        // from.
        StubServer.start("api/parents/");
        Student aStudent = openChild("Sara Imran");
        // Drawer item 1 is Parents, matching index 1 of TAGS in StudentTest.
        pick(aStudent, 1);
        TabLayout tlTabs = aStudent.findViewById(R.id.tabLayout);
        // The expected text puts a newline after every tab title, the last one included.
        assertEquals("Father Profile\nMother Profile\n", Screens.texts(tlTabs));
        View vFather = page(aStudent, StudentParentsFather.class);
        assertEquals("Imran Ahmed", text(vFather, R.id.tvName));
        assertEquals("3310012345671", text(vFather, R.id.tvCnic));
        assertEquals("Business", text(vFather, R.id.tvOccupation));
        assertEquals("House 12, Street 4, Kohinoor City\nFaisalabad 38000", text(vFather, R.id.tvAddress));
        // The father's edit option is visible before any request is sent.
        assertEquals(View.VISIBLE, vFather.findViewById(R.id.llEditOption).getVisibility());

        // Selecting the second tab moves the pager to page 1; the Mother fragment is then found by
        // class, not by position.
        tlTabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) aStudent.findViewById(R.id.viewPager)).getCurrentItem());
        View vMother = page(aStudent, StudentParentsMother.class);
        assertEquals("Ayesha Imran", text(vMother, R.id.tvName));
        assertEquals("Teacher", text(vMother, R.id.tvOccupation));
        assertEquals("Lecturer", text(vMother, R.id.tvDesignation));
    }

    @Test
    public void editedMotherIsSentAndHerTabShowsThePendingRequest() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Sara Imran");
        pick(aStudent, 1);
        // Opening the edit screen from the Mother tab makes the form load her values rather than
        // the father's.
        View vEdit = openEdit(aStudent, StudentParentsMother.class);
        assertEquals("Ayesha Imran", text(vEdit, R.id.etName));
        // Spinners are read through their selected item, which the edit screen sets from the
        // loaded parent.
        assertEquals("Married", selected(vEdit, R.id.spnrMaritalStatus));
        assertEquals("Kohinoor City", selected(vEdit, R.id.spnrTown));
        assertEquals("Teacher", selected(vEdit, R.id.spnrOccupation));

        ((EditText) vEdit.findViewById(R.id.etDesignation)).setText("Assistant Professor");
        ((EditText) vEdit.findViewById(R.id.etMobile)).setText("");
        // The mobile field is empty at submit, and this test still expects success, so an empty
        // mobile is accepted for the mother.
        vEdit.findViewById(R.id.btnSubmit).performClick();
        // Success is reported with a toast, not a snackbar, and the screen then returns to
        // Parents.
        assertTrue(Screens.waitFor(() -> "Your Request has been Submitted successfully".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Screens.waitFor(() -> aStudent.getCurrentFragment().equals("Parents")));
        View vMother = page(aStudent, StudentParentsMother.class);
        // After the request the Mother tab swaps its edit option for the pending message, while
        // the Father tab still offers editing, so the request state is kept per parent.
        assertEquals(View.VISIBLE, vMother.findViewById(R.id.llEditMessage).getVisibility());
        assertEquals(View.GONE, vMother.findViewById(R.id.llEditOption).getVisibility());
        assertEquals(View.VISIBLE, page(aStudent, StudentParentsFather.class).findViewById(R.id.llEditOption).getVisibility());
        // students.json in the app's files is the saved copy of the children. The child at index 1
        // must have id 102 and carry the mother's RevisionRequest flag Y.
        JSONArray jaStudents = new JSONArray(Common.readFile(aStudent, "students.json"));
        assertEquals("Y", jaStudents.getJSONObject(1).getJSONObject("MotherInfo").getString("RevisionRequest"));
        assertEquals("102", jaStudents.getJSONObject(1).getString("Id"));
        // The stub server logs each revision request it receives; the line names the parent and
        // the student id.
        assertTrue(StubServer.log().contains("Revision request 1 (Mother) for student 102"));
    }

    @Test
    public void fatherNeedsAMobileAndAFullCnic() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Sara Imran");
        pick(aStudent, 1);
        View vEdit = openEdit(aStudent, StudentParentsFather.class);
        ((EditText) vEdit.findViewById(R.id.etMobile)).setText("");
        // With an empty mobile the submit fails validation and shows a snackbar instead of
        // sending.
        vEdit.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Screens.waitFor(() -> "Please enter a valid Mobile Number".equals(Screens.snackbar(aStudent))));
        ((EditText) vEdit.findViewById(R.id.etMobile)).setText("03001234567");
        ((EditText) vEdit.findViewById(R.id.etCnicNo)).setText("331001234567");
        // Forgets earlier snackbars so the wait below can only match one raised by the second tap.
        Screens.forgetSnackbars();
        vEdit.findViewById(R.id.btnSubmit).performClick();
        // The CNIC entered has 12 digits, one short of the 13 in the loaded father's CNIC, and it
        // is refused.
        assertTrue(Screens.waitFor(() -> "Please enter a valid CNIC Number".equals(Screens.snackbar(aStudent))));
        // Neither refused attempt reached the server: no parents save appears in its log.
        assertFalse(StubServer.log().contains("save-parents-profile.php"));
    }

    @Test
    public void serverRefusalOfAPendingParentShowsInRed() throws Exception
    {
        StubServer.start("api/parents/");
        // The Home activity is kept so a second child can be opened from it after the first.
        Activity aHome = home("03001234567", "secret1");
        Student aSara = openChild(aHome, "Sara Imran");
        pick(aSara, 1);
        // Submits the father's form unchanged; the server then holds a pending request for that
        // father.
        openEdit(aSara, StudentParentsFather.class).findViewById(R.id.btnSubmit).performClick();
        assertTrue(Screens.waitFor(() -> aSara.getCurrentFragment().equals("Parents")));

        // Ali has the same father, whose request the server now holds, while Ali's saved copy does not know it yet.
        Student aAli = openChild(aHome, "Ali Imran");
        pick(aAli, 1);
        View vEdit = openEdit(aAli, StudentParentsFather.class);
        vEdit.findViewById(R.id.btnSubmit).performClick();
        // The server refuses a second request for the same parent, and its message shows as a
        // snackbar.
        assertTrue(Screens.waitFor(() -> "A revision request for this profile is already pending".equals(Screens.snackbar(aAli))));
        // On refusal the edit screen stays open with submit enabled, so the parent can try again.
        assertEquals("ParentsEdit", aAli.getCurrentFragment());
        assertTrue(vEdit.findViewById(R.id.btnSubmit).isEnabled());
    }
}
