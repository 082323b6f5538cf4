/*
 * Builds the home dashboard as a tab pager: Facebook, Blog and Events pages are added only when
 * their App flags equal Y, ignoring case, and Notices and Childs pages always follow. Tab icons
 * are set by walking the same flags in the same order, so page i and tab i match, and the pager
 * then jumps to the page given by the Tab argument.
 */
package com.zalmelix.kgs_connect;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class HomeDashboard extends Fragment {

	public ViewPager viewPager;
	public TabLayout tabLayout;
	public int selectedTab = 0;
	/**
	 * Keeps two parallel lists, so a fragment and the title added with it share an index; every
	 * title used here is empty, so tabs show only their icons.
	 */
	public class TabPagerAdapter extends FragmentPagerAdapter 
	{
		public final List fragments = new ArrayList();
		public final List titles = new ArrayList();

		public TabPagerAdapter(FragmentManager fm) 
		{	    
			super(fm);
		}

		public void addFragment(Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}

		@Override
		public Fragment getItem(int position) 
		{
			return (Fragment) fragments.get(position);
		}

		@Override
		public int getCount() 
		{
			return fragments.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) 
		{
			return (CharSequence) titles.get(position);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState)
	{
		View vRoot = inflater.inflate(R.layout.home_dashboard, container, false);

		if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
		{
			startActivity(new Intent(getActivity().getApplicationContext(), App.class));
			getActivity().finish();
		}
		
		Bundle bundle = getArguments();
		// getArguments must not be null; with no Tab key the value is 0, the first page.
		selectedTab = bundle.getInt("Tab");

		viewPager = (ViewPager) vRoot.findViewById(R.id.viewPager);
	    //setup the adapter
	 	TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getChildFragmentManager());

	 	//Facebook
	 	if (App.sFacebook.equalsIgnoreCase("Y"))
	 	{
	 		HomeFacebook homeFacebook = new HomeFacebook();
	 		tabPagerAdapter.addFragment(homeFacebook, "");
	 	}
	 	//Blog
	 	if (App.sBlog.equalsIgnoreCase("Y"))
	 	{
			HomeBlog homeBlog = new HomeBlog();
			tabPagerAdapter.addFragment(homeBlog, ""); 
	 	}
		//Events
	 	if (App.sEvents.equalsIgnoreCase("Y"))
	 	{
			HomeEvents homeEvents = new HomeEvents();
			tabPagerAdapter.addFragment(homeEvents, ""); 
	 	}
		//Notices
		HomeNotices homeNotices = new HomeNotices();
		tabPagerAdapter.addFragment(homeNotices, "");    
		//Childs
		HomeChilds homeChilds = new HomeChilds();
		tabPagerAdapter.addFragment(homeChilds, "");   
	 	
	 	//setup adapter
	 	viewPager.setAdapter(tabPagerAdapter);   
	 	//keep all pages loaded
	 	viewPager.setOffscreenPageLimit(tabPagerAdapter.getCount());	    

	    //setup the tab control
	 	tabLayout = (TabLayout) vRoot.findViewById(R.id.tabLayout);
	 	// One tab is made per adapter page, titled from getPageTitle.
	 	tabLayout.setupWithViewPager(viewPager);
	 	
	 	//set tab icons
		int iTab = 0;
	 	if (App.sFacebook.equalsIgnoreCase("Y"))
	 	{
	 		tabLayout.getTabAt(iTab).setIcon(R.drawable.tab_home_facebook);
	 		iTab++;
	 	}	 	
	 	if (App.sBlog.equalsIgnoreCase("Y"))
	 	{
	 		tabLayout.getTabAt(iTab).setIcon(R.drawable.tab_home_blog);
	 		iTab++;
	 	}
	 	if (App.sEvents.equalsIgnoreCase("Y"))
	 	{
	 		tabLayout.getTabAt(iTab).setIcon(R.drawable.tab_home_events);
	 		iTab++;
	 	}
	 	//Notices
	 	tabLayout.getTabAt(iTab).setIcon(R.drawable.tab_home_notifices);
	 	iTab++;
	 	//Childs
	 	tabLayout.getTabAt(iTab).setIcon(R.drawable.tab_home_childs);
	    
	    //go to preselected tab
	    if (selectedTab < tabPagerAdapter.getCount())
	    {
	    	// A Tab value at or past the page count leaves the pager on its first page.
	    	// Posted, so the pages have their views before the selected one is told it is visible.
	    	viewPager.post(new Runnable() {
	    		public void run() { viewPager.setCurrentItem(selectedTab, false); }
	    	});
	    }    	
		
		return vRoot;
	}

}
