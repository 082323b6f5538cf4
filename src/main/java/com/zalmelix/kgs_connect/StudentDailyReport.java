/*
 * Shows one student's header (name, registration number, class, picture and status-coloured
 * accents) in a collapsing toolbar above a list of report entries, each of which opens a PDF
 * viewer. Entries come from a per-student JSON cache file. If that file exists, ReportLoadTask
 * fills the list from it and, when the file is stale, chains a ReportFetchTask that shows only the
 * snackbar. With no file, ReportFetchTask shows a progress box, posts to the server, writes the
 * "DailyReport" array to the file, then runs ReportLoadTask to display it. Both tasks share one
 * snackbar, and the adapter works directly on alDailyReport.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.kgs_connect.classes.Child;
import com.zalmelix.kgs_connect.classes.DayReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentDailyReport extends Fragment
{
  /**
   * Context taken in onCreateView; the tasks use it for file reads and writes, and the adapter
   * receives it.
   */
  protected Context cActivity;

  protected View vRoot;
  /**
   * Taken from the fragment arguments; every header field and the cache file name read from it.
   */
  protected Child objChild;
  /**
   * One snackbar reused by both tasks, so each task resets its text, colour and duration before
   * use.
   */
  protected Snackbar objSnackbar;

  protected RecyclerView rvDailyReport;
  protected DayReportAdapter objAdapter;
  /**
   * The same list object the adapter holds, so sorting it here reorders the adapter's rows.
   */
  protected ArrayList<DayReport> alDailyReport;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    vRoot = inflater.inflate(R.layout.student_daily_report, container, false);
    // The arguments must hold a serialized Child under the key "Child"; without it, the header
    // code below throws.
    objChild = (Child) getArguments().getSerializable("Child");
    // Created once, indefinite by default, and anchored to the container rather than to the
    // inflated root.
    objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
    cActivity = this.getContext();

    // An empty account id or username sends the user to the App activity and finishes the host
    // activity.
    if ((App.sAccountId.equalsIgnoreCase("")) || (App.sUsername.equalsIgnoreCase("")))
    {
      startActivity(new Intent(getActivity().getApplicationContext(), App.class));
      getActivity().finish();
    }

    final CollapsingToolbarLayout collapsingToolbar = vRoot.findViewById(R.id.ctLayout);
    // The title stays blank while the header is expanded; the listener below puts the name in only
    // after collapsing.
    collapsingToolbar.setTitle(" ");

    AppBarLayout appBarLayout = vRoot.findViewById(R.id.abLayout);
    appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
    {
      // Records whether the name is currently set, so the blank title is written only on the
      // change back, not on every offset callback.
      boolean titleShown = false;
      int scrollRange = -1;

      @Override
      public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
      {
        if (scrollRange == -1)
          scrollRange = appBarLayout.getTotalScrollRange();

        // The offset is 0 when fully expanded and grows more negative as the bar collapses, so any
        // offset of -5 or less shows the name. Offsets of -4 to 0 clear it only if it was shown.
        if (verticalOffset <= -5)  //  Collapsed
        {
          collapsingToolbar.setTitle(objChild.sName);
          titleShown = true;
        }
        else if (titleShown)  //  Expanded
        {
          collapsingToolbar.setTitle(" ");
          titleShown = false;
        }
      }
    });

    ((TextView) collapsingToolbar.findViewById(R.id.tvStudentName)).setText(objChild.sName);
    ((TextView) collapsingToolbar.findViewById(R.id.tvStudentRegNo)).setText("# "+objChild.sRegistrationNo);
    ((TextView) collapsingToolbar.findViewById(R.id.tvClassSection)).setText(objChild.sClass+" ("+objChild.sSection+")");

    // The picture URL serves both as the source and as the cache signature, and a half-size
    // thumbnail loads first. Any gender other than "Male", in any case, gets the female
    // placeholder.
    GlideApp.with(getActivity()).load(objChild.sPicture).signature(new ObjectKey(objChild.sPicture)).thumbnail(0.5f)
        .placeholder((objChild.sGender.equalsIgnoreCase("Male")) ? R.mipmap.male_student : R.mipmap.female_student)
        .into(((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)));

    // Status matching ignores case and colours the separator, the picture border and the collapsed
    // scrim alike. The final branch is the default for every other status value.
    if (objChild.sStatus.equalsIgnoreCase("Withdrawn"))
    {
      ((LinearLayout) collapsingToolbar.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
      ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
      collapsingToolbar.setContentScrimColor(Color.parseColor("#1e2830"));
    }
    else if (objChild.sStatus.equalsIgnoreCase("Graduated"))
    {
      ((LinearLayout) collapsingToolbar.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
      ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
      collapsingToolbar.setContentScrimColor(Color.parseColor("#00bb00"));
    }
    else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
    {
      ((LinearLayout) collapsingToolbar.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#bb0000"));
      ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
      collapsingToolbar.setContentScrimColor(Color.parseColor("#bb0000"));
    }
    else
    {
      ((LinearLayout) collapsingToolbar.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#e96800"));
      ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
      collapsingToolbar.setContentScrimColor(Color.parseColor("#e96800"));
    }

    rvDailyReport = vRoot.findViewById(R.id.rvDailyReport);
    alDailyReport = new ArrayList<DayReport>();
    // The adapter wraps alDailyReport itself, so adapter edits and later sorting act on one list.
    objAdapter = new DayReportAdapter(cActivity, alDailyReport);
    rvDailyReport.setHasFixedSize(false);
    rvDailyReport.setAdapter(objAdapter);
    LinearLayoutManager llmLayout = new LinearLayoutManager(cActivity, RecyclerView.VERTICAL, false);
    llmLayout.setStackFromEnd(true);
    // Reverse layout draws adapter position 0 at the bottom and places higher positions above it.
    llmLayout.setReverseLayout(true);
    llmLayout.scrollToPosition(0);
    rvDailyReport.setLayoutManager(llmLayout);

    //  Get Daily Report
    boolean bRefresh = true;
    // One cache file per student, for example student 42 reads "daily-report-42.json". A time
    // above zero is taken to mean a cached copy exists.
    long lModifiedTime = Common.getModifiedTime(cActivity, "daily-report-"+ objChild.iStudent +".json");
    if (lModifiedTime > 0)
    {
      //  Cached copy younger than a minute needs no refresh
      if (System.currentTimeMillis() <= (lModifiedTime + App.CACHE_TIME))
        bRefresh = false;

      // Cached rows appear at once. A stale cache makes the load task chain a snackbar-only fetch
      // after it finishes.
      new ReportLoadTask(bRefresh).execute();
    }
    else
    {
      // With no cache there is nothing to show yet, so the fetch uses the blocking progress box
      // instead of the snackbar.
      new ReportFetchTask(false).execute();
    }

    return(vRoot);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // The snackbar may be indefinite while refreshing, so it is dismissed when the fragment
    // pauses.
    if (objSnackbar != null)
      objSnackbar.dismiss();
  }
	
  public class ReportFetchTask extends AsyncTask
  {
    /**
     * True for a background refresh over cached rows, which shows the snackbar; false for a first
     * load, which shows the progress box.
     */
    public boolean useSnackbar;
    public ProgressBox progressBox;

    public ReportFetchTask(boolean useSnackbar)
    {
      // The progress box is set up even when the snackbar will be used, but it is shown and
      // dismissed only when useSnackbar is false.
      this.progressBox = ProgressBox.setup(StudentDailyReport.this.cActivity);
      this.useSnackbar = useSnackbar;

      // Error branches recolor the shared snackbar red and change its text and duration, so each
      // new task restores the normal ones first.
      objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
      objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
      ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
    }

    @Override
    public String doInBackground(Object... parameters)
    {
      ContentValues nvpGet = new ContentValues();

      nvpGet.put("AccountId", App.sAccountId);
      nvpGet.put("Student", objChild.iStudent);

      // Runs off the main thread and returns the raw response text, which onPostExecute parses on
      // the main thread.
      return(API.POST("daily-report.php", nvpGet));
    }

    @Override
    public void onPostExecute(Object response)
    {
      // A null or non-JSON response makes the JSONObject constructor throw, which ends in the
      // catch branch below.
      String sResponse = (String) response;

      try
      {
        JSONObject jsonResponse = new JSONObject(sResponse);

        // Success is a "Status" equal to "OK" in any case. Only the "DailyReport" array is cached,
        // so the load task parses a bare array.
        if (jsonResponse.getString("Status").equalsIgnoreCase("OK"))
        {
          Common.writeFile(cActivity, "daily-report-"+ objChild.iStudent +".json", jsonResponse.getJSONArray("DailyReport").toString());

          // Display goes through the file just written, keeping one parsing path. The false flag
          // stops the load from starting another fetch.
          new ReportLoadTask(false).execute();
        }
        else
        {
          objSnackbar.setText("An ERROR occurred, please re-try");
          objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
          // The long duration lets this error hide by itself, replacing the indefinite duration
          // set in the constructor.
          objSnackbar.setDuration(Snackbar.LENGTH_LONG);
          objSnackbar.show();
        }
      }
      catch (Exception e)
      {
        objSnackbar.setText("An ERROR occurred, please re-try");
        objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
        objSnackbar.show();
      }

      // Only the progress box is closed here; a snackbar shown by this task stays on screen after
      // this method.
      if (!useSnackbar)
      {
        if (progressBox != null && progressBox.isShowing())
          progressBox.dismiss();
      }
    }

    @Override
    public void onPreExecute()
    {
      super.onPreExecute();

      // Runs on the main thread before doInBackground, so the chosen indicator is visible while
      // the request is in flight.
      if (useSnackbar)
        objSnackbar.show();
      else
        progressBox.show();
    }
  }

  public class ReportLoadTask extends AsyncTask
  {
    /**
     * When true, a snackbar fetch follows the load and the snackbar stays up until that fetch
     * reports back.
     */
    public boolean refreshAfter;

    public ReportLoadTask(boolean refreshAfter)
    {
      this.refreshAfter = refreshAfter;

      // Same reset as ReportFetchTask, because this task reuses the snackbar that an earlier error
      // may have turned red.
      objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
      objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
      ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
    }

    @Override
    public String doInBackground(Object... parameters)
    {
      // Off the main thread; a null or empty result leaves the current rows as they are.
      return(Common.readFile(cActivity, "daily-report-"+ objChild.iStudent +".json"));
    }

    @Override
    public void onPostExecute(Object json)
    {
      String sJson = (String) json;
      try
      {
        if ((sJson != null) && (!sJson.equalsIgnoreCase("")))
        {
          // Existing rows are cleared first, so exists() below matches only an Id repeated within
          // this same array, and such a repeat updates the earlier row.
          objAdapter.removeAll();

          JSONArray arrReports = new JSONArray(sJson);
          int arrSize = arrReports.length();
          for (int reportIndex=0; reportIndex<arrSize; ++reportIndex)
          {
            int iDayReport = arrReports.getJSONObject(reportIndex).getInt("Id");
            String sMonth = arrReports.getJSONObject(reportIndex).getString("Month");
            String sYear = arrReports.getJSONObject(reportIndex).getString("Year");
            String sFromDate = arrReports.getJSONObject(reportIndex).getString("FromDate");
            String sToDate = arrReports.getJSONObject(reportIndex).getString("ToDate");
            String sFileName = arrReports.getJSONObject(reportIndex).getString("FileName");
            String sDownloadUrl = arrReports.getJSONObject(reportIndex).getString("DownloadUrl");

            DayReport objNewDayReport = new DayReport(iDayReport, sMonth, sYear, sFromDate, sToDate, sFileName, sDownloadUrl);
            if (!objAdapter.exists(objNewDayReport))
            {
              if ((objAdapter.getItemCount() == 1) && (alDailyReport.get(0).iDayReport == 0))
                objAdapter.remove(0);  //  The only row is the empty placeholder row, drop it before adding a real one
              // add() inserts at index 0, so rows are in reverse file order until the sort below.
              objAdapter.add(objNewDayReport);
            }
            else
              objAdapter.update(objNewDayReport);
          }
          
          // Uses DayReport's own ordering and sorts the shared list in place, which the adapter
          // reads from.
          Collections.sort(alDailyReport);
          rvDailyReport.scrollToPosition(objAdapter.getItemCount() - 1);
        }
        // Reached for an empty or null file as well, so the loading snackbar always clears unless
        // parsing throws or a refresh follows, which keeps it up while it runs.
        if (!refreshAfter) objSnackbar.dismiss();
      }
      catch (Exception exMessage)
      {
        // A parse failure keeps the rows added before the bad entry and leaves the snackbar
        // showing in red.
        objSnackbar.setText("An ERROR occurred, please re-try");
        objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
        objSnackbar.show();
      }

      // An empty list gets a placeholder row. Throughout the adapter, a row whose iDayReport is 0
      // counts as the placeholder.
      if (objAdapter.getItemCount() == 0)  //  No daily report available
        objAdapter.add(new DayReport());

      if (refreshAfter)
      {
        // Starts only after this load, so the cached rows are already shown while the network
        // request runs.
        new ReportFetchTask(true).execute();
      }
    }

    @Override
    public void onPreExecute()
    {
      super.onPreExecute();
      // The snackbar shows for every load, including a cache read that a fetch does not follow.
      objSnackbar.show();
    }
  }

  /**
   * Binds DayReport rows. Placeholder rows (iDayReport 0) get the empty layout and no data.
   */
  public class DayReportAdapter extends RecyclerView.Adapter<DayReportAdapter.ViewHolder>
  {
    /**
     * A raw List, so each read is cast to DayReport.
     */
    public List reports;
    public Context context;

    public DayReportAdapter(Context context, List<DayReport> reports)
    {
      this.reports = reports;
      this.context = context;
    }

    @Override
    public int getItemViewType(int position)
    {
      // A report's view type is its position plus one, so every row has its own type,
      // onCreateViewHolder runs per position and a holder is never reused for another row. The
      // placeholder, which also sits at position 0, has type 0 to itself, so its empty layout is
      // never handed to a real report.
      return (((DayReport) reports.get(position)).iDayReport == 0) ? 0 : position + 1;
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View view = inflater.inflate(R.layout.student_daily_report_item, parent, false);

      // The item layout is inflated first and replaced for the placeholder. The ViewHolder then
      // finds none of its views and holds nulls, which binding never touches because it returns
      // early for id 0.
      if (viewType == 0)  //  Empty placeholder row
        view = inflater.inflate(R.layout.student_daily_report_empty, parent, false);

      return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int listPosition)
    {
      DayReport objReport = (DayReport) reports.get(listPosition);

      if (objReport.iDayReport == 0)
        return;

      holder.tvMonth.setText(objReport.sMonth);
      holder.tvYear.setText(objReport.sYear);
      holder.tvFromDate.setText(objReport.sFromDate);
      holder.tvToDate.setText(objReport.sToDate);
      // One shared listener serves every row; the report stored as the view's tag tells it which
      // row was tapped.
      holder.ivDownload.setOnClickListener(downloadClickListener);
      holder.ivDownload.setTag(objReport);
    }

    public View.OnClickListener downloadClickListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The tag set in onBindViewHolder; placeholder rows never get this listener.
        DayReport objReport = (DayReport) view.getTag();
        try
        {
          // The title is the month, a space, the year and then " Report"; the viewer also receives
          // the download URL and file name.
          Intent intent = new Intent(getActivity(), com.zalmelix.kgs_connect.PdfViewer.class);
          intent.putExtra("Title", objReport.sMonth +" "+ objReport.sYear +" Report");
          intent.putExtra("URL", objReport.sDownloadUrl);
          intent.putExtra("FileName", objReport.sFileName);
          startActivity(intent);
        }
        catch (Exception e) {}
      }
    };

    @Override
    public int getItemCount()
    {
      return reports.size();
    }

    public void add(int position, DayReport row)
    {
      // Inserts at an explicit position and notifies only that slot.
      reports.add(position, row);
      notifyItemInserted(position);
    }

    public void add(DayReport row)
    {
      // Always inserts at the front, which shifts every existing row down by one.
      reports.add(0, row);
      notifyItemInserted(0);
    }

    public void remove(int position)
    {
      reports.remove(position);
      notifyItemRemoved(position);
    }

    public void remove(DayReport row)
    {
      // Found by equals; a row that is not in the list gives index -1, and the removal then
      // throws.
      int position = reports.indexOf(row);
      reports.remove(position);
      notifyItemRemoved(position);
    }

    public void removeAll()
    {
      int objAdapterSize = reports.size();
      // Removing from the last index down keeps each remaining index valid and notifies one
      // removal per row.
      for (int adapterIndex=objAdapterSize; adapterIndex>0; --adapterIndex)
        remove(adapterIndex-1);
    }

    public void removeDayReport(int iDayReport)
    {
      // Only the first row with the id is removed; when no row matches, the list and views are
      // left unchanged.
      int iMatchedRow = -1;

      for (int reportIndex=0; reportIndex<reports.size(); ++reportIndex)
      {
        if (((DayReport) reports.get(reportIndex)).iDayReport == iDayReport)
        {
          iMatchedRow = reportIndex;
          break;
        }
      }

      if (iMatchedRow >= 0)
      {
        reports.remove(iMatchedRow);
        notifyItemRemoved(iMatchedRow);
      }
    }

    /**
     * Rows match on iDayReport alone; month, dates and URL play no part in the match.
     */
    public boolean exists(DayReport report)
    {
      boolean bFound = false;
      for (int reportIndex=0; reportIndex<reports.size(); ++reportIndex)
      {
        if (((DayReport) reports.get(reportIndex)).iDayReport == report.iDayReport)
        {
          bFound = true;
          break;
        }
      }
      return (bFound);
    }

    public void update(DayReport report)
    {
      int iMatchedRow = 0;

      for (int reportIndex=0; reportIndex<reports.size(); ++reportIndex)
      {
        if (((DayReport) reports.get(reportIndex)).iDayReport == report.iDayReport)
        {
          // The fields are copied into the existing object, so its identity and position in the
          // list stay the same.
          iMatchedRow = reportIndex;

          ((DayReport) reports.get(reportIndex)).sMonth = report.sMonth;
          ((DayReport) reports.get(reportIndex)).sYear = report.sYear;
          ((DayReport) reports.get(reportIndex)).sFromDate = report.sFromDate;
          ((DayReport) reports.get(reportIndex)).sToDate = report.sToDate;
          ((DayReport) reports.get(reportIndex)).sFileName = report.sFileName;
          ((DayReport) reports.get(reportIndex)).sDownloadUrl = report.sDownloadUrl;

          break;
        }
      }
      notifyItemChanged(iMatchedRow);
    }

    /**
     * Caches the row views once per holder; for the placeholder layout these fields are null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
      public TextView tvMonth, tvYear;
      public TextView tvFromDate, tvToDate;
      public ImageView ivDownload;

      public ViewHolder(View itemView)
      {
        super(itemView);

        this.tvMonth = (TextView) itemView.findViewById(R.id.tvMonth);
        this.tvYear = (TextView) itemView.findViewById(R.id.tvYear);
        this.tvFromDate = (TextView) itemView.findViewById(R.id.tvFromDate);
        this.tvToDate = (TextView) itemView.findViewById(R.id.tvToDate);
        this.ivDownload = (ImageView) itemView.findViewById(R.id.ivDownload);
      }
    }
  }
}
