/*
 * Shows a student header (name, registration number, class and section, picture, and a status
 * colour) above two tabs that hold the father and mother profile fragments. The Child comes from
 * this fragment's arguments and is passed again to each tab fragment through the bundle built in
 * getItem. When the profile revision activity returns OK, the matching parent's JSON in that Child
 * gets RevisionRequest set to "Y" and the pager adapter is notified. The adapter is also notified
 * on every resume.
 */
package com.zalmelix.kgs_connect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.zalmelix.kgs_connect.classes.Child;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StudentParents extends Fragment
{
    /**
     * Read from the "Child" argument in onCreateView and updated by onActivityResult. getItem
     * passes it on to each page fragment.
     */
    protected Child objChild;

    public ViewPager viewPager;
    public TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.student_parents, container, false);

        // An empty account id or username sends the user back to the App entry activity and closes
        // the host activity.
        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
        {
            startActivity(new Intent(getActivity().getApplicationContext(), App.class));
            getActivity().finish();
        }

        //Get details
        objChild = (Child)getArguments().getSerializable("Child");

        //Make the Collapsing Toolbar Layout title disappear while collapsing.
        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)rootView.findViewById(R.id.ctLayout);

        // A one-space title keeps the expanded header free of text. The offset listener below
        // swaps the student name in as the bar collapses.
        collapsingToolbarLayout.setTitle(" ");

        AppBarLayout appBarLayout = (AppBarLayout)rootView.findViewById(R.id.abLayout);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            public boolean titleShown = false;
            public int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                if (totalScrollRange == -1)
                {
                    totalScrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset is 0 when fully expanded and grows more negative as the bar
                // collapses. At -12 the name is shown; at -3 the blank title returns, but only if
                // the name was showing. titleShown stops the title being reset on every callback
                // while the bar stays expanded.
                if (verticalOffset <= -5)
                {
                    collapsingToolbarLayout.setTitle(objChild.sName);
                    titleShown = true;
                }
                else if (titleShown)
                {
                    collapsingToolbarLayout.setTitle(" ");
                    titleShown = false;
                }
            }
        });

        //Student Name
        ((TextView)collapsingToolbarLayout.findViewById(R.id.tvStudentName)).setText(objChild.sName);

        //Reg. No
        ((TextView)collapsingToolbarLayout.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo);

        //Class Section
        ((TextView)collapsingToolbarLayout.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");

        //Picture
        GlideApp.with(getActivity())
                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder(objChild.sGender.equalsIgnoreCase("Male")?R.mipmap.male_student:R.mipmap.female_student)
                .into(((CircularImageView)collapsingToolbarLayout.findViewById(R.id.civPicture)));

        //Status, change background color.
        if (objChild.sStatus.equalsIgnoreCase("Withdrawn"))
        {
            ((LinearLayout)collapsingToolbarLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView)collapsingToolbarLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            // The scrim is the colour the toolbar takes when collapsed. Each status sets the
            // separator, the picture border and the scrim to one shared colour.
            collapsingToolbarLayout.setContentScrimColor(Color.parseColor("#1e2830"));
        }
        else
        {
            // Status values are compared case-insensitively. "Withdrawn", "Graduated" and "Active
            // (Defaulter)" each get their own colour, and any other status, including an empty
            // one, falls through to the last colour.
            if (objChild.sStatus.equalsIgnoreCase("Graduated"))
            {
                ((LinearLayout) collapsingToolbarLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
                ((CircularImageView) collapsingToolbarLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
                collapsingToolbarLayout.setContentScrimColor(Color.parseColor("#00bb00"));
            }
            else
            {
                if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
                {
                    ((LinearLayout) collapsingToolbarLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#bb0000"));
                    ((CircularImageView) collapsingToolbarLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
                    collapsingToolbarLayout.setContentScrimColor(Color.parseColor("#bb0000"));
                }
                else
                {
                    ((LinearLayout) collapsingToolbarLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#e96800"));
                    ((CircularImageView) collapsingToolbarLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
                    collapsingToolbarLayout.setContentScrimColor(Color.parseColor("#e96800"));
                }
            }
        }

        TabPagerAdapter pagerAdapter = null;

        //View Pager
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

        //Adapter
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        // Pages take indexes in the order added: 0 is the father page, 1 is the mother page. Both
        // titles and icons are looked up by that index.
        pagerAdapter.addPage(new StudentParentsFather(), "Father Profile", R.drawable.tab_parents_father);
        pagerAdapter.addPage(new StudentParentsMother(), "Mother Profile", R.drawable.tab_parents_mother);

        //Set View Pager Adapter & Offscreen Limit
        viewPager.setAdapter(pagerAdapter);
        // The offscreen limit equals the page count (2 here), so neither profile fragment is
        // destroyed when swiping between them.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

        //Tab Layout
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);

        //Setup Tab Layout
        tabLayout.setupWithViewPager(viewPager);

        //Use custom views for the tabs
        for (int i = 0; i < tabLayout.getTabCount(); i++)
        {
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            // setupWithViewPager builds the tabs from getPageTitle. This step must come after it,
            // because it replaces each tab with a view showing the icon and title at the same
            // index.
            tab.setCustomView(pagerAdapter.createTabView(i));
        }

        //Select First one
        viewPager.setCurrentItem(0);

        return rootView;
    }

    public class TabPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * The three lists run in parallel, one entry per page at the same index. addPage is what
         * keeps them aligned.
         */
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();
        public final List<Integer> icons = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        public void addPage(Fragment fragment, String title, int icon)
        {
            fragments.add(fragment);
            titles.add(title);
            icons.add(icon);
        }

        public View createTabView(int pos)
        {
            // getContext() here is the enclosing fragment's context, since this is an inner class.
            View tabView = LayoutInflater.from(getContext()).inflate(R.layout.tab, null);
            TextView tvTitle = (TextView)tabView.findViewById(R.id.tvTitle);
            ImageView ivIcon = (ImageView)tabView.findViewById(R.id.ivIcon);

            tvTitle.setText(titles.get(pos));
            ivIcon.setImageResource(icons.get(pos));

            return tabView;
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            // The stored instance gets a new bundle holding the current objChild each time the
            // adapter asks for this position.
            Fragment objFragment = fragments.get(position);

            //Pass Data
            Bundle bundle = new Bundle();

            bundle.putSerializable("Child", objChild);

            objFragment.setArguments(bundle);

            return objFragment;
        }

        @Override
        public java.lang.CharSequence getPageTitle(int position)
        {
            return titles.get(position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        String sData = "", sType = "";

        //Update Request
        if (resultCode == Activity.RESULT_OK && requestCode == App.PROFILE_REVISION_REQUEST)
        {
            // The revision activity returns "RevisionRequest" and "Type". Type "M" selects the
            // mother's info and anything else selects the father's.
            sData = data.getStringExtra("RevisionRequest");
            sType = data.getStringExtra("Type");

            //Revision requested
            if (sData.equalsIgnoreCase("Y"))
            {
                try
                {
                    // The father's info is parsed first as the default and replaced by the
                    // mother's for "M". A parse error leaves both strings unchanged, but the
                    // adapter is still notified below.
                    JSONObject jsonInfo = new JSONObject(objChild.sFatherInfo);

                    if (sType.equalsIgnoreCase("M"))
                    {
                        jsonInfo = new JSONObject(objChild.sMotherInfo);
                    }

                    //Update RevisionRequest Value
                    jsonInfo.put("RevisionRequest", "Y");

                    //Modify JSON Data
                    if (sType.equalsIgnoreCase("M"))
                    {
                        objChild.sMotherInfo = jsonInfo.toString();
                    }
                    else
                    {
                        objChild.sFatherInfo = jsonInfo.toString();
                    }
                }
                catch (Exception ex)
                {

                }

                //Refresh ViewPager to show changes
                viewPager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume()
    {
        // The adapter is notified on each return to this screen, the same way as after a revision
        // result.
        super.onResume();

        //Refresh to update revision flag
        viewPager.getAdapter().notifyDataSetChanged();
    }
}
