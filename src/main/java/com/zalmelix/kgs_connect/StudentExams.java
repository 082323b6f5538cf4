/*
 * Shows the exam results of one child, passed in as a Child argument, under a collapsing header
 * whose colours follow the child's account status. The list lives in alExams, which ExamsAdapter
 * displays directly. CachedExamsLoader parses the per-student JSON cache file into that list,
 * while ExamsFetchTask posts to the server, rewrites the same file and then starts a
 * CachedExamsLoader, so server data reaches the screen only through the cache. onCreateView picks
 * the path: with a cached copy it loads the cache and refreshes silently only when stale; without
 * one it fetches behind a progress box. All tasks share one snackbar, and each task resets it
 * before use.
 */
package com.zalmelix.kgs_connect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.kgs_connect.classes.Child;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter and both tasks are inner classes, so they read objChild, cActivity, objSnackbar and
 * alExams straight from this fragment rather than taking them as parameters.
 */
public class StudentExams extends Fragment
{
    // Class members
    protected View vRoot;
    /**
     * Selected child taken from the arguments. It supplies the student id for the cache file name
     * and the POST body, and the school that each exam row is compared against.
     */
    protected Child objChild;
    /**
     * Context captured in onCreateView and used by the tasks and listeners for file reads and
     * writes, permission checks and the progress box.
     */
    protected Context cActivity;

    /**
     * One snackbar reused by every task. Error paths change its text, colour and duration, which
     * is why each task constructor sets all three back before showing it.
     */
    protected Snackbar objSnackbar;

    protected RecyclerView rvExams;
    /**
     * List backing the adapter. The adapter keeps this same reference, so clearing or sorting
     * alExams directly changes what the adapter reports, and each such change is followed by
     * notifyDataSetChanged.
     */
    protected ArrayList<Exam> alExams;
    protected ExamsAdapter objAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        vRoot = inflater.inflate(R.layout.student_exams, container, false);

        // The caller must have set a Serializable Child under the key "Child". Everything below
        // reads its fields.
        objChild = (Child) getArguments().getSerializable("Child");
        // Built once with indefinite length. It is not shown here, only in a task's onPreExecute.
        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity = getContext();

        // Ensure that user is logged in
        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
        {
            // When either session value is empty, the App activity is started and the host
            // activity is finished.
            Intent objIntent = new Intent(getActivity().getApplicationContext(), App.class);
            startActivity(objIntent);

            getActivity().finish();
        }

        // Handle collapsing action bar
        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) vRoot.findViewById(R.id.ctLayout);
        collapsingToolbar.setTitle(" ");
        AppBarLayout appBarLayout = (AppBarLayout) vRoot.findViewById(R.id.abLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean titleVisible = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                if (scrollRange == -1) scrollRange = appBarLayout.getTotalScrollRange();

                // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
                // collapses. At -4 the title stays blank; at -5 or below the child's name appears.
                if (verticalOffset <= -5)
                {
                    collapsingToolbar.setTitle(objChild.sName);
                    titleVisible = true;
                }
                else if (titleVisible == true)
                {
                    // The titleVisible flag makes this reset run once per expansion instead of on
                    // every offset change near the top.
                    collapsingToolbar.setTitle(" ");
                    titleVisible = false;
                }
            }
        });

        // Apply selected child
        TextView tvStudentName = (TextView) collapsingToolbar.findViewById(R.id.tvStudentName);
        tvStudentName.setText(objChild.sName);

        TextView tvRegistrationNo = (TextView) collapsingToolbar.findViewById(R.id.tvStudentRegNo);
        // For example, a registration number of 1234 shows as "# 1234".
        tvRegistrationNo.setText("# " + objChild.sRegistrationNo);

        // Class and section
        TextView tvClassSection = (TextView) collapsingToolbar.findViewById(R.id.tvClassSection);
        // A class of 5 and a section of A show as "5 (A)".
        tvClassSection.setText(objChild.sClass + " (" + objChild.sSection + ")");

        // Picture
        CircularImageView civPicture = (CircularImageView) collapsingToolbar.findViewById(R.id.civPicture);
        // The picture URL is the Glide signature, so the cached image is tied to that exact
        // string. A half-size thumbnail loads first. Only a gender equal to "Male", ignoring case,
        // gets the male placeholder; every other value, including an empty one, gets the female
        // placeholder.
        GlideApp.with(getActivity())
                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder((objChild.sGender.equalsIgnoreCase("Male")) ? R.mipmap.male_student : R.mipmap.female_student)
                .into(civPicture);

        // Student Account Status
        if (objChild.sStatus.equalsIgnoreCase("Withdrawn"))
        {
            // Status is matched ignoring case. Each branch paints the separator, the photo border
            // and the collapsed scrim in one colour, so the header stays consistent whether
            // expanded or collapsed.
            LinearLayout llSeparator = (LinearLayout) collapsingToolbar.findViewById(R.id.llSeparator);
            llSeparator.setBackgroundColor(Color.parseColor("#1e2830"));

            CircularImageView civPhoto = (CircularImageView) collapsingToolbar.findViewById(R.id.civPicture);
            civPhoto.setBorderColor(Color.parseColor("#1e2830"));

            collapsingToolbar.setContentScrimColor(Color.parseColor("#1e2830"));
        }
        else if (objChild.sStatus.equalsIgnoreCase("Graduated"))
        {
            LinearLayout llSeparator = (LinearLayout) collapsingToolbar.findViewById(R.id.llSeparator);
            llSeparator.setBackgroundColor(Color.parseColor("#00bb00"));

            CircularImageView civPhoto = (CircularImageView) collapsingToolbar.findViewById(R.id.civPicture);
            civPhoto.setBorderColor(Color.parseColor("#00bb00"));

            collapsingToolbar.setContentScrimColor(Color.parseColor("#00bb00"));
        }
        else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
        {
            LinearLayout llSeparator = (LinearLayout) collapsingToolbar.findViewById(R.id.llSeparator);
            llSeparator.setBackgroundColor(Color.parseColor("#bb0000"));

            CircularImageView civPhoto = (CircularImageView) collapsingToolbar.findViewById(R.id.civPicture);
            civPhoto.setBorderColor(Color.parseColor("#bb0000"));

            collapsingToolbar.setContentScrimColor(Color.parseColor("#bb0000"));
        }
        else
        {
            // Fallback for every status other than Withdrawn, Graduated and "Active (Defaulter)",
            // including an empty one.
            LinearLayout llSeparator = (LinearLayout) collapsingToolbar.findViewById(R.id.llSeparator);
            llSeparator.setBackgroundColor(Color.parseColor("#e96800"));

            CircularImageView civPhoto = (CircularImageView) collapsingToolbar.findViewById(R.id.civPicture);
            civPhoto.setBorderColor(Color.parseColor("#e96800"));

            collapsingToolbar.setContentScrimColor(Color.parseColor("#e96800"));
        }

        // Find the recycler view
        rvExams = (RecyclerView) vRoot.findViewById(R.id.rvExams);
        // Starts empty. Nothing shows until a task fills the list or adds the placeholder.
        alExams = new ArrayList<Exam>();

        // Create the adapter
        objAdapter = new ExamsAdapter(alExams);
        rvExams.setHasFixedSize(false);
        rvExams.setAdapter(objAdapter);

        // Create layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // With reverse layout, position 0 is drawn at the bottom and the last position at the top.
        // The loaders later scroll to that last position.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);

        linearLayoutManager.scrollToPosition(0);
        rvExams.setLayoutManager(linearLayoutManager);

        // Load cached data
        long lModifiedTime = Common.getModifiedTime(cActivity, "exams-" + objChild.iStudent + ".json");
        // A positive modified time is taken as a cached copy. In that case the cache is shown
        // first, and a silent fetch follows only if it is stale. Otherwise a non-silent fetch
        // shows the progress box and fills the list once the file is written.
        if (lModifiedTime > 0)
        {
            // Stale means older than App.CACHE_TIME milliseconds. If that were 60000 and the file
            // were written at time 1000, any load after 61000 would set bRefresh.
            boolean bRefresh = (System.currentTimeMillis() > (lModifiedTime + App.CACHE_TIME)) ? true : false;
            new CachedExamsLoader(bRefresh).execute();
        }
        else new ExamsFetchTask(false).execute();

        // Return root view
        return vRoot;
    }

    @Override
    public void onPause()
    {
        // The snackbar is often indefinite and only goes away when dismissed, so leaving the page
        // takes it down. The next task resets it and shows it again.
        super.onPause();

        // Dismiss previous Snackbar, if any
        if (objSnackbar != null) objSnackbar.dismiss();
    }

    /**
     * One exam result as parsed from the cached JSON. An id of 0 marks the placeholder row shown
     * when there are no exams.
     */
    public class Exam implements Serializable, Comparable<Exam>
    {
        protected int iExam;
        protected String sTitle;
        protected String sSession;
        protected String sSchool;
        protected String sClass;
        protected String sSection;
        protected String sTotal;
        protected String sMarks;
        protected String sStatus;
        protected String sComments;
        /**
         * One JSON object per subject, each read for Subject, Teacher, Marks, Total and Grade. It
         * is null only in the placeholder.
         */
        protected JSONArray jaSubjects;
        /**
         * "Y" shows the arrow that expands the details. The loader uses "Y" when the key is
         * absent.
         */
        protected String sPublished;
        /**
         * The date sheet, syllabus and report card values each get a clickable row only when the
         * string starts with "http".
         */
        protected String sDateSheet;
        protected String sSyllabus;
        protected String sReportCard;

        /**
         * Builds the placeholder: id 0, empty strings and no subjects.
         */
        public Exam()
        {
            iExam = 0;
            sTitle = "";
            sSession = "";
            sSchool = "";
            sClass = "";
            sSection = "";
            sTotal = "";
            sMarks = "";
            sStatus = "";
            sComments = "";
            jaSubjects = null;
            sPublished = "";
            sDateSheet = "";
            sSyllabus = "";
            sReportCard = "";
        }

        public String getTitle()
        {
            return sTitle;
        }

        @Override
        public int compareTo(Exam objExam)
        {
            // Sorts by descending id. Exams with ids 3, 7 and 5 end up at positions 0, 1 and 2 as
            // 7, 5, 3.
            return (iExam > objExam.iExam) ? -1 : ((iExam == objExam.iExam) ? 0 : 1);
        }

        public Exam(int iExam, String sTitle, String sSession, String sSchool, String sClass, String sSection, String sTotal, String sMarks,
                    String sStatus, String sComments, JSONArray jaSubjects, String sPublished, String sDateSheet, String sSyllabus,
                    String sReportCard)
        {
            this.iExam = iExam;
            this.sTitle = sTitle;
            this.sSession = sSession;
            this.sSchool = sSchool;
            this.sClass = sClass;
            this.sSection = sSection;
            this.sTotal = sTotal;
            this.sMarks = sMarks;
            this.sStatus = sStatus;
            this.sComments = sComments;
            this.jaSubjects = jaSubjects;
            this.sPublished = sPublished;
            this.sDateSheet = sDateSheet;
            this.sSyllabus = sSyllabus;
            this.sReportCard = sReportCard;
        }
    }

    public class ExamsAdapter extends RecyclerView.Adapter<ExamsAdapter.ViewHolder>
    {
        /**
         * The same list object as alExams. It is untyped, so each read casts to Exam.
         */
        private List items;

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            TextView tvTitle;
            TextView tvSession;
            TextView tvSchool;
            TextView tvClassSection;
            TextView tvMarksObtained;
            TextView tvTotalMarks;
            TextView tvComments;

            ImageView ivArrow;
            LinearLayout llComments;
            LinearLayout llStatus;
            LinearLayout llDetails;
            LinearLayout llExamResult;
            LinearLayout llDateSheet;
            LinearLayout llSyllabus;
            LinearLayout llReportCard;

            /**
             * Binding returns early for the placeholder, so the fields of a placeholder holder are
             * never read.
             */
            public ViewHolder(View view)
            {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                tvSession = (TextView) view.findViewById(R.id.tvSession);
                tvSchool = (TextView) view.findViewById(R.id.tvSchool);
                tvClassSection = (TextView) view.findViewById(R.id.tvClassSection);
                llStatus = (LinearLayout) view.findViewById(R.id.llStatus);
                ivArrow = (ImageView) view.findViewById(R.id.ivArrow);
                llDetails = (LinearLayout) view.findViewById(R.id.llDetails);
                llExamResult = (LinearLayout) view.findViewById(R.id.llExamResult);
                tvMarksObtained = (TextView) view.findViewById(R.id.tvMarksObtained);
                tvTotalMarks = (TextView) view.findViewById(R.id.tvTotalMarks);
                tvComments = (TextView) view.findViewById(R.id.tvComments);
                llComments = (LinearLayout) view.findViewById(R.id.llComments);
                llDateSheet = (LinearLayout) view.findViewById(R.id.llDateSheet);
                llSyllabus = (LinearLayout) view.findViewById(R.id.llSyllabus);
                llReportCard = (LinearLayout) view.findViewById(R.id.llReportCard);
            }
        }

        public ExamsAdapter(List<Exam> items)
        {
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The result layout is inflated for every type and is then replaced for type 0.
            View view = inflater.inflate(R.layout.student_exams_result, parent, false);

            // View type 0 is the dummy placeholder's. Its row is inflated from the empty layout
            // instead of the result layout.
            if (viewType == 0)
                view = inflater.inflate(R.layout.student_exams_empty, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position)
        {
            // Positions come straight from the shared list, so it must not change between a
            // notification and the matching bind.
            Exam objExam = (Exam) items.get(position);

            // If this is a dummy record, no need to do any further processing
            if (objExam.iExam == 0) return;

            // Basic exam information
            viewHolder.tvTitle.setText(objExam.sTitle);
            viewHolder.tvSession.setText(objExam.sSession);

            // Identify if school has changed, and if so update
            if ((objChild.sSchool.equalsIgnoreCase(objExam.sSchool) == false))
            {
                viewHolder.tvSchool.setVisibility(View.VISIBLE);
                viewHolder.tvSchool.setText(objExam.sSchool);
            }
            else viewHolder.tvSchool.setVisibility(View.GONE);

            // Identify if comments have been recorded
            if (objExam.sComments.equalsIgnoreCase("") == false)
                viewHolder.llComments.setVisibility(View.VISIBLE);
            else viewHolder.llComments.setVisibility(View.GONE);

            // Exam details
            viewHolder.tvClassSection.setText(objExam.sClass + " (" + objExam.sSection + ")");
            viewHolder.tvMarksObtained.setText(objExam.sMarks);
            viewHolder.tvTotalMarks.setText(objExam.sTotal);
            viewHolder.tvComments.setText(objExam.sComments);

            // Identify status
            if (objExam.sStatus.equalsIgnoreCase("Pass")) viewHolder.llStatus.setBackgroundColor(Color.parseColor("#00aa00"));
            else if (objExam.sStatus.equalsIgnoreCase("Fail")) viewHolder.llStatus.setBackgroundColor(Color.parseColor("#cc0000"));
            else viewHolder.llStatus.setBackgroundColor(Color.parseColor("#aaaaaa"));

            // Attach click listener for arrow
            viewHolder.ivArrow.setOnClickListener(arrowClickListener);
            // One listener is shared by every row. The tag carries this row's holder so the
            // listener can find the right details panel.
            viewHolder.ivArrow.setTag(viewHolder);

            // Hide details if not published
            if (objExam.sPublished.equalsIgnoreCase("Y") == false)
                viewHolder.ivArrow.setVisibility(View.GONE);
            else viewHolder.ivArrow.setVisibility(View.VISIBLE);

            // Exam details
            try
            {
                LayoutInflater liInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Clears the subject rows from any earlier bind, so rebinding the same holder does
                // not duplicate them. Afterwards there is one row per subject.
                viewHolder.llExamResult.removeAllViewsInLayout();

                for (int iIndex = 0; iIndex < objExam.jaSubjects.length(); iIndex++)
                {
                    // Inflated without a parent and then added by hand, one table per subject.
                    TableLayout tlResult = (TableLayout) liInflater.inflate(R.layout.student_exams_result_row, null);
                    viewHolder.llExamResult.addView(tlResult);

                    // Alternate row background
                    if ((iIndex % 2) == 0) tlResult.setBackgroundColor(Color.parseColor("#f9f9f9"));
                    else tlResult.setBackgroundColor(Color.parseColor("#f0f0f0"));

                    // Subject title
                    ((TextView) tlResult.findViewById(R.id.tvSubject)).setText(objExam.jaSubjects.getJSONObject(iIndex).getString("Subject"));

                    // Teacher name
                    ((TextView) tlResult.findViewById(R.id.tvTeacher)).setText(objExam.jaSubjects.getJSONObject(iIndex).getString("Teacher"));

                    // Marks and total
                    ((TextView) tlResult.findViewById(R.id.tvMarks)).setText(objExam.jaSubjects.getJSONObject(iIndex).getString("Marks"));
                    ((TextView) tlResult.findViewById(R.id.tvTotal)).setText(objExam.jaSubjects.getJSONObject(iIndex).getString("Total"));

                    // Grade
                    ((TextView) tlResult.findViewById(R.id.tvGrade)).setText(objExam.jaSubjects.getJSONObject(iIndex).getString("Grade"));
                }
            }
            catch (Exception ex) { }

            // Date Sheet
            if (objExam.sDateSheet.startsWith("http") == false)
                viewHolder.llDateSheet.setVisibility(View.GONE);
            else
            {
                // The icon and the title both get the exam as a tag and the same listener, so a
                // tap on either opens the same document.
                viewHolder.llDateSheet.setVisibility(View.VISIBLE);

                viewHolder.llDateSheet.findViewById(R.id.ivDateSheetIcon).setTag(objExam);
                viewHolder.llDateSheet.findViewById(R.id.tvDateSheetTitle).setTag(objExam);
                viewHolder.llDateSheet.findViewById(R.id.ivDateSheetIcon).setOnClickListener(dateSheetClickListener);
                viewHolder.llDateSheet.findViewById(R.id.tvDateSheetTitle).setOnClickListener(dateSheetClickListener);
            }

            // Syllabus
            if (objExam.sSyllabus.startsWith("http") == false)
                viewHolder.llSyllabus.setVisibility(View.GONE);
            else
            {
                // Same wiring as the date sheet: either view carries the exam to
                // syllabusClickListener.
                viewHolder.llSyllabus.setVisibility(View.VISIBLE);

                viewHolder.llSyllabus.findViewById(R.id.ivSyllabusIcon).setTag(objExam);
                viewHolder.llSyllabus.findViewById(R.id.tvSyllabusTitle).setTag(objExam);
                viewHolder.llSyllabus.findViewById(R.id.ivSyllabusIcon).setOnClickListener(syllabusClickListener);
                viewHolder.llSyllabus.findViewById(R.id.tvSyllabusTitle).setOnClickListener(syllabusClickListener);
            }

            // Report Card
            if (objExam.sReportCard.startsWith("http") == false)
                viewHolder.llReportCard.setVisibility(View.GONE);
            else
            {
                // Same wiring again: the report icon and the title layout both carry the exam to
                // reportCardClickListener.
                viewHolder.llReportCard.setVisibility(View.VISIBLE);

                viewHolder.llReportCard.findViewById(R.id.ivReportIcon).setTag(objExam);
                viewHolder.llReportCard.findViewById(R.id.llReportTitle).setTag(objExam);
                viewHolder.llReportCard.findViewById(R.id.ivReportIcon).setOnClickListener(reportCardClickListener);
                viewHolder.llReportCard.findViewById(R.id.llReportTitle).setOnClickListener(reportCardClickListener);
            }
        }

        @Override
        public long getItemId(int position)
        {
            // Each position is its own item id
            return position;
        }

        /**
         * An exam's view type is its position plus one, which gives each position holders of its
         * own type, and onCreateViewHolder runs per position. The dummy record has type 0 to
         * itself, so its empty layout is never bound to a real exam.
         */
        @Override
        public int getItemViewType(int position)
        {
            // Each position gets its own view type
            return (((Exam) items.get(position)).iExam == 0) ? 0 : position + 1;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        /**
         * Inserts and notifies a single insertion, so the list animates rather than redrawing
         * fully.
         */
        public void add(int position, Exam data)
        {
            items.add(position, data);
            notifyItemInserted(position);
        }

        /**
         * Always inserts at the front. The loader sorts the whole list afterwards, so the order of
         * inserts does not decide the final order.
         */
        public void add(Exam data)
        {
            items.add(0, data);
            notifyItemInserted(0);
        }

        public void remove(int position)
        {
            items.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * indexOf uses equals, which Exam does not override, so this matches the very same object,
         * not an exam with an equal id.
         */
        public void remove(Exam data)
        {
            int iPosition = items.indexOf(data);
            items.remove(iPosition);
            notifyItemRemoved(iPosition);
        }

        /**
         * Matches by id rather than by object. A freshly parsed Exam therefore counts as present
         * if any item has the same id, and a placeholder id of 0 matches another 0. The result is
         * a linear scan over the list.
         */
        public boolean exists(Exam data)
        {
            boolean bExists = false;
            for (int iIndex = 0; iIndex < items.size(); iIndex++)
            {
                if (((Exam) items.get(iIndex)).iExam == data.iExam)
                {
                    // Identify if already exists
                    bExists = true;
                    break;
                }
            }
            return bExists;
        }

        /**
         * Toggles on the arrow's content description. "Right", ignoring case, opens the details
         * and changes it to "Down"; any other value closes them and changes it to "Right". The
         * description set in the layout decides what the first tap does.
         */
        protected View.OnClickListener arrowClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Show or hide exam details
                ImageView ivArrow = (ImageView) view;
                ExamsAdapter.ViewHolder objViewHolder = (ExamsAdapter.ViewHolder) ivArrow.getTag();

                if (ivArrow.getContentDescription().toString().equalsIgnoreCase("Right"))
                {
                    objViewHolder.llDetails.setVisibility(View.VISIBLE);

                    ivArrow.setImageResource(R.mipmap.down_arrow);
                    ivArrow.setContentDescription("Down");
                }
                else
                {
                    objViewHolder.llDetails.setVisibility(View.GONE);

                    ivArrow.setImageResource(R.mipmap.right_arrow);
                    ivArrow.setContentDescription("Right");
                }
            }
        };

        /**
         * Stops unless Common.checkWritePermission reports write permission. Otherwise it opens
         * PdfViewer with a title, the URL and a local file name. Exam 12 gives "Date Sheet -
         * 12.pdf".
         */
        protected View.OnClickListener dateSheetClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Check permissions for writing to storage
                if (Common.checkWritePermission(cActivity, getActivity()) == false) return;

                // Show the PDF document, if it exists
                Exam objExam = (Exam) view.getTag();
                String sFileName = "Date Sheet - " + objExam.iExam + ".pdf";

                // If its not an URL link, there may only be text, so no need to do anything
                if (objExam.sDateSheet.startsWith("http") == false) return;

                // Show the PDF document
                Intent objIntent = new Intent(getActivity(), PdfViewer.class);
                objIntent.putExtra("Title", "Exam Date Sheet");
                objIntent.putExtra("URL", objExam.sDateSheet);
                objIntent.putExtra("FileName", sFileName);
                startActivity(objIntent);
            }
        };

        /**
         * Opens PdfViewer for the syllabus link. Exam 12 gives "Syllabus - 12.pdf".
         */
        protected View.OnClickListener syllabusClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Show the PDF document, if it exists
                Exam objExam = (Exam) view.getTag();
                String sFileName = "Syllabus - " + objExam.iExam + ".pdf";

                // If its not an URL link, there may only be text, so no need to do anything
                if (objExam.sSyllabus.startsWith("http") == false) return;

                // Show the PDF document
                Intent objIntent = new Intent(getActivity(), PdfViewer.class);
                objIntent.putExtra("Title", "Exam Syllabus");
                objIntent.putExtra("URL", objExam.sSyllabus);
                objIntent.putExtra("FileName", sFileName);
                startActivity(objIntent);
            }
        };

        /**
         * The file name also carries the student id, so two children's cards for one exam do not
         * share a name. Exam 12 for student 345 gives "Report Card - 12-345.pdf".
         */
        protected View.OnClickListener reportCardClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Check permissions for writing to storage
                if (Common.checkWritePermission(cActivity, getActivity()) == false) return;

                // Show the PDF document, if it exists
                Exam objExam = (Exam) view.getTag();
                String sFileName = "Report Card - " + objExam.iExam + "-" + objChild.iStudent + ".pdf";

                // If its not an URL link, there may only be text, so no need to do anything
                if (objExam.sReportCard.startsWith("http") == false) return;

                // Show the PDF document
                Intent objIntent = new Intent(getActivity(), PdfViewer.class);
                objIntent.putExtra("Title", "Report Card");
                objIntent.putExtra("URL", objExam.sReportCard);
                objIntent.putExtra("FileName", sFileName);
                startActivity(objIntent);
            }
        };
    }

    /**
     * Reads the cache file off the main thread, then rebuilds the list on the main thread. It adds
     * the placeholder when the list is empty.
     */
    public class CachedExamsLoader extends AsyncTask<Void, Void, String>
    {
        /**
         * When true, the snackbar stays up after loading, and a silent ExamsFetchTask starts at
         * the end of onPostExecute.
         */
        private boolean refreshAfterLoad;

        /**
         * Resets the shared snackbar, which an earlier error may have turned red.
         */
        public CachedExamsLoader(boolean refreshAfterLoad)
        {
            this.refreshAfterLoad = refreshAfterLoad;

            // Set snackbar colours, text and duration, which an error may have changed
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Shown for every load, including quick cache reads, and dismissed in onPostExecute
            // unless a refresh follows.
            objSnackbar.show();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // The result may be null or empty; onPostExecute treats both as no cached data.
            return Common.readFile(cActivity, "exams-" + objChild.iStudent + ".json");
        }

        @Override
        protected void onPostExecute(String sResult)
        {
            try
            {
                // Use previously stored data
                if ((sResult != null) && (sResult.equalsIgnoreCase("") == false))
                {
                    JSONArray jaExams = new JSONArray(sResult);
                    // The list, dummy placeholder included, is rebuilt from the cache, so an exam
                    // already shown takes the reloaded cache's newer values. Exams are matched by
                    // id, so a repeated id is added once.
                    alExams.clear();
                    objAdapter.notifyDataSetChanged();
                    for (int iIndex = 0; iIndex < jaExams.length(); iIndex++)
                    {
                        // Create item
                        Exam objExam = new Exam(
                                jaExams.getJSONObject(iIndex).getInt("Id"),
                                jaExams.getJSONObject(iIndex).getString("Title"),
                                jaExams.getJSONObject(iIndex).getString("Session"),
                                jaExams.getJSONObject(iIndex).getString("School"),
                                jaExams.getJSONObject(iIndex).getString("Class"),
                                jaExams.getJSONObject(iIndex).getString("Section"),
                                jaExams.getJSONObject(iIndex).getString("Total"),
                                jaExams.getJSONObject(iIndex).getString("Marks"),
                                jaExams.getJSONObject(iIndex).getString("Status"),
                                jaExams.getJSONObject(iIndex).getString("Comments"),
                                jaExams.getJSONObject(iIndex).getJSONArray("Subjects"),
                                ((jaExams.getJSONObject(iIndex).has("Published")) ? jaExams.getJSONObject(iIndex).getString("Published") : "Y"),
                                ((jaExams.getJSONObject(iIndex).has("DateSheet")) ? jaExams.getJSONObject(iIndex).getString("DateSheet") : ""),
                                ((jaExams.getJSONObject(iIndex).has("Syllabus")) ? jaExams.getJSONObject(iIndex).getString("Syllabus") : ""),
                                ((jaExams.getJSONObject(iIndex).has("ReportCard")) ? jaExams.getJSONObject(iIndex).getString("ReportCard") : "")
                        );

                        // If it already exists, do not add it
                        if (objAdapter.exists(objExam)) continue;

                        // If dummy exists, remove it
                        if ((objAdapter.getItemCount() == 1) && (alExams.get(0).iExam == 0))
                            objAdapter.remove(0);

                        // Add item to recycler view
                        objAdapter.add(objExam);
                    }
                    // Sorting moves items without per-item notices, so the full refresh that
                    // follows is needed for the rows to match.
                    Collections.sort(alExams);
                    objAdapter.notifyDataSetChanged();

                    // Scroll to the newly added position
                    rvExams.scrollToPosition(objAdapter.getItemCount() - 1);
                }
                // When a refresh follows, the snackbar stays up to cover the fetch, and the
                // CachedExamsLoader that the fetch starts dismisses it.
                if (refreshAfterLoad == false) objSnackbar.dismiss();
            }
            catch (Exception exc)
            {
                // Show a snackbar message (error)
                objSnackbar.setText("An ERROR occurred, please re-try");
                // The duration is still the indefinite one set in the constructor, so this message
                // stays until a later task resets it or onPause dismisses it.
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // The placeholder gives view type 0, so an empty result shows the empty layout instead
            // of a blank list.
            if (objAdapter.getItemCount() == 0)
            {
                // Add a dummy record
                objAdapter.add(new Exam());
            }

            // Refresh from the server if requested
            if (refreshAfterLoad == true) new ExamsFetchTask(true).execute();
        }
    }

    /**
     * Posts the account and student to the server. On an OK status it writes the Exams array to
     * the cache file and starts a CachedExamsLoader to display it. A non-silent run also dismisses
     * its progress box at the end of onPostExecute.
     */
    public class ExamsFetchTask extends AsyncTask<Void, Void, String>
    {
        ProgressBox progressBox;
        /**
         * True means progress is shown only through the snackbar; false means the progress box is
         * used instead.
         */
        boolean silent;

        public ExamsFetchTask(boolean silent)
        {
            this.silent = silent;

            // Set up progress dialog
            progressBox = ProgressBox.setup(cActivity);

            // Set snackbar colours, text and duration, which an error may have changed
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            if (silent) objSnackbar.show();
            else progressBox.show();
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            ContentValues objContentValues = new ContentValues();
            objContentValues.put("AccountId", App.sAccountId);
            objContentValues.put("Student", objChild.iStudent);

            // The response must be a JSON object with a Status field and, on success, an Exams
            // array.
            return API.POST("exams.php", objContentValues);
        }

        @Override
        protected void onPostExecute(String sResult)
        {
            try
            {
                // If data is received, this becomes the current data
                JSONObject jResult = new JSONObject(sResult);
                // On "OK", ignoring case, the array is written to the same per-student file. Only
                // if the write succeeds does a CachedExamsLoader(false) parse it into the list and
                // dismiss the snackbar.
                if (jResult.getString("Status").equalsIgnoreCase("OK"))
                {
                    // Cache the received exams, then load them from the cache
                    if (Common.writeFile(cActivity, "exams-" + objChild.iStudent + ".json", jResult.getJSONArray("Exams").toString()))
                        new CachedExamsLoader(false).execute();
                }
                else
                {
                    // Show a Snackbar (error)
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    // A non-OK status gets a long but finite duration, so this message clears
                    // itself.
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            }
            catch (Exception exc)
            {
                // Show a snackbar message (error)
                objSnackbar.setText("An ERROR occurred, please re-try");
                // Here the duration stays indefinite from the constructor, so the message remains
                // until dismissed.
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Hide the progress dialog
            if ((silent == false) && (progressBox != null) && (progressBox.isShowing())) progressBox.dismiss();
        }
    }
}
