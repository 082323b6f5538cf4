/*
 * Shows one weekday's periods for a student, read from the timetable JSON file that
 * StudentTimetable caches. On creation the fragment reads its student and 1-based day from its
 * arguments, builds an empty list with a reversed layout, and starts a task. The task reads the
 * file in the background and then, on the main thread, turns that day's array into Period rows.
 * When no period loads, a single Period numbered 0 stands in and is drawn with the empty-day
 * layout.
 */
package com.zalmelix.kgs_connect;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.zalmelix.kgs_connect.classes.Child;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentTimetableDay extends Fragment {

    protected Context cActivity;
    protected View vRoot;

    /**
     * 1-based weekday from the "Day" argument (MON=1); it selects the "Day" + iDay array, e.g. 4
     * gives Day4.
     */
    protected int iDay = 0;

    protected Child objChild;
    protected RecyclerView rvPeriods;
    /**
     * The adapter holds this same list object, so its checks of alPeriods and its own periods list
     * see the same rows.
     */
    protected ArrayList<Period> alPeriods;

    protected PeriodsAdapter objAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        vRoot = layoutInflater.inflate(R.layout.student_timetable_day, viewGroup, false);
        cActivity = getContext();

        objChild = (Child) getArguments().getSerializable("Child");
        iDay = getArguments().getInt("Day");

        rvPeriods = vRoot.findViewById(R.id.rvPeriods);
        alPeriods = new ArrayList<>();
        objAdapter = new PeriodsAdapter(alPeriods);

        rvPeriods.setHasFixedSize(false);
        rvPeriods.setAdapter(objAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        // Reverse layout draws position 0 at the bottom. Because add() inserts each period at
        // index 0, JSON entries A, B, C end up as [C, B, A] and show top to bottom as A, B, C.
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);
        layoutManager.scrollToPosition(0);
        rvPeriods.setLayoutManager(layoutManager);

        new TimetableLoadTask().execute();

        return vRoot;
    }

    /**
     * Period number 0 marks the empty-day placeholder made by the no-argument constructor; real
     * rows carry the JSON Id.
     */
    public class Period implements Serializable {

        protected int iPeriod;
        protected String sTiming;
        protected String sSubject;
        protected String sTeacher;
        protected String sGender;
        protected String sPicture;

        public String getSubject() {
            return sSubject;
        }

        public Period() {
            iPeriod = 0;
            sTiming = "";
            sSubject = "";
            sTeacher = "";
            sGender = "";
            sPicture = "";
        }

        public Period(int iPeriod, String sTiming, String sSubject, String sTeacher, String sGender, String sPicture) {
            this.iPeriod = iPeriod;
            this.sTiming = sTiming;
            this.sSubject = sSubject;
            this.sTeacher = sTeacher;
            this.sGender = sGender;
            this.sPicture = sPicture;
        }
    }

    public class PeriodsAdapter extends RecyclerView.Adapter<PeriodsAdapter.ViewHolder> {

        public List periods;

        public PeriodsAdapter(List<Period> periods) {
            this.periods = periods;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View itemView = inflater.inflate(R.layout.student_timetable_period, parent, false);

            // When the list holds only the placeholder, the row uses the empty-day layout. This
            // test works row by row because getItemViewType gives each position its own type, and
            // so its own holder.
            if ((alPeriods.size() == 1) && (alPeriods.get(0).iPeriod == 0))
                itemView = inflater.inflate(R.layout.student_timetable_empty, parent, false);

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            Period period = (Period) periods.get(position);

            // The placeholder has nothing to bind, so its holder's views are left untouched.
            if (period.iPeriod == 0)
                return;

            holder.tvPeriodNo.setText(String.valueOf(period.iPeriod));
            holder.tvTiming.setText(period.sTiming);
            holder.tvSubject.setText(period.sSubject);
            holder.tvTeacher.setText(period.sTeacher);

            // An empty picture string hides the image; visibility is set in both branches because
            // a holder can be bound again.
            if (period.sPicture.equalsIgnoreCase(""))
                holder.civPicture.setVisibility(View.GONE);

            else {
                holder.civPicture.setVisibility(View.VISIBLE);

                // Same caching pattern as the header photo: the URL is the signature and the
                // gender picks the placeholder.
                GlideApp.with(getActivity())
                        .load(period.sPicture)
                        .signature(new ObjectKey(period.sPicture))
                        .thumbnail(0.3f)
                        .placeholder((period.sGender.equalsIgnoreCase("Male")) ? R.mipmap.male_teacher : R.mipmap.female_teacher)
                        .into(holder.civPicture);
            }
        }

        @Override
        public int getItemCount() {
            return periods.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A distinct type for each position stops rows from sharing holders, which the
            // placeholder check in onCreateViewHolder relies on.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Prepends rather than appends; together with the reversed layout, this keeps JSON order
         * on screen.
         */
        public void add(Period period) {
            periods.add(0, period);
            this.notifyItemInserted(0);
        }

        public void add(int position, Period period) {
            periods.add(position, period);
            this.notifyItemInserted(position);
        }

        /**
         * The period must be in the list, since indexOf returns -1 otherwise and remove(-1)
         * throws.
         */
        public void remove(Period period) {
            int position = periods.indexOf(period);
            periods.remove(position);
            this.notifyItemRemoved(position);
        }

        public void remove(int position) {
            periods.remove(position);
            this.notifyItemRemoved(position);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView tvPeriodNo;
            public TextView tvTiming;
            public TextView tvSubject;
            public TextView tvTeacher;
            public CircularImageView civPicture;

            public ViewHolder(View itemView) {

                super(itemView);
                tvPeriodNo = itemView.findViewById(R.id.tvPeriodNo);
                tvTiming = itemView.findViewById(R.id.tvTiming);
                tvSubject = itemView.findViewById(R.id.tvSubject);
                tvTeacher = itemView.findViewById(R.id.tvTeacher);
                civPicture = itemView.findViewById(R.id.civPicture);
            }
        }
    }

    public class TimetableLoadTask extends AsyncTask {

        public TimetableLoadTask() {
        }

        /**
         * Runs off the main thread; the name must match the one StudentTimetable writes, e.g.
         * "timetable-42.json".
         */
        public String readTimetableFile(Void... voids) {
            return Common.readFile(cActivity, "timetable-" + objChild.iStudent + ".json");
        }

        public void parseTimetable(String sResponse) {

            try {
                if ((sResponse != null) && (!sResponse.equalsIgnoreCase(""))) {

                    JSONObject jsonObject = new JSONObject(sResponse);
                    // A reply with no Timetable leaves the list empty. A Timetable without this
                    // day's array throws, is caught below, and the placeholder follows.
                    if (jsonObject.has("Timetable")) {

                        JSONArray jsonTimetable = jsonObject.getJSONObject("Timetable").getJSONArray("Day" + iDay);

                        for (int i = 0; i < jsonTimetable.length(); i++) {

                            int iPeriod = jsonTimetable.getJSONObject(i).getInt("Id");
                            String sTiming = jsonTimetable.getJSONObject(i).getString("Timing");
                            String sSubject = jsonTimetable.getJSONObject(i).getString("Subject");
                            String sTeacher = jsonTimetable.getJSONObject(i).getString("Teacher");
                            String sGender = jsonTimetable.getJSONObject(i).getString("Gender");
                            String sPicture = jsonTimetable.getJSONObject(i).getString("Picture");

                            Period period = new Period(iPeriod, sTiming, sSubject, sTeacher, sGender, sPicture);

                            // Drops a lone placeholder before a real period is added, so the two
                            // never show together.
                            if ((objAdapter.getItemCount() == 1) && (alPeriods.get(0).iPeriod == 0))
                                objAdapter.remove(0);

                            objAdapter.add(period);
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // show the empty placeholder when no periods were loaded
            if (objAdapter.getItemCount() == 0)
                objAdapter.add(new Period());
        }

        @Override
        public Object doInBackground(Object[] objects) {
            // Only the file read runs off the main thread; parsing and adapter changes happen in
            // onPostExecute, on the main thread.
            return readTimetableFile();
        }

        @Override
        public void onPostExecute(Object o) {
            parseTimetable((String) o);
        }
    }
}
