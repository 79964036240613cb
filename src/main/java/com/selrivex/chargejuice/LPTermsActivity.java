/*
 * Lists terms documents loaded through the charge functions as an expandable list: each document
 * is one collapsible title with its page shown in a web view underneath. The list is fetched again
 * on every resume. At most one group stays open, because expanding a group collapses the one that
 * was open before.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFInformation;
import LanlaVio.LanlaVio_2;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class LPTermsActivity extends Activity
{
    public ExpandableListView expandableListView;
    private LPTermsListViewAdapter listViewAdapter;
    
    /**
     * Null until the first successful load; the adapter reports no groups while it is null.
     */
    private ArrayList<CFInformation> terms;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lpterms_activity);
        
        initActionBar();
        
        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
        listViewAdapter = new LPTermsListViewAdapter(LPTermsActivity.this);
        expandableListView.setAdapter(listViewAdapter);
        
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            @Override
            public void onGroupExpand(int groupPosition)
            {
                // -1 means no group has been opened yet. Example: with group 0 open, expanding
                // group 2 collapses 0 and records 2; expanding the recorded group again collapses
                // nothing.
                if(lastExpandedPosition != -1 && groupPosition != lastExpandedPosition)
                {
                    expandableListView.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }
        });
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        refreshTerms();
    }
    
    /**
     * Declared below its use in onCreate, which Java allows for instance fields.
     */
    private int lastExpandedPosition = -1;
    
    private void initActionBar()
    {
        // Replaces the default bar with a custom title view, with the left button hidden and the
        // right one acting as close.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setDisplayShowTitleEnabled(false);
        
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        
        getActionBar().setCustomView(R.layout.action_bar_text);
        
        ((TextView) getActionBar().getCustomView().findViewById(R.id.textView)).setText(R.string.MenuViewTermsTitle);
        
        ((ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonLeft)).setVisibility(View.INVISIBLE);
        
        ImageButton buttonRight = ((ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonRight));
        buttonRight.setImageResource(R.drawable.close_button);
        buttonRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes the screen and plays an exit animation that slides it down.
                finish();
                
                overridePendingTransition(R.anim.none, R.anim.slide_outanddown);
            }
        });
    }
    
    private void refreshTerms()
    {
        // On failure terms keeps its previous value, so the list shows whatever loaded last, or
        // nothing.
        LPSharedManager.sharedManager().chargeFunctions.loadInformations(new LanlaVio_2.CFInformationsListener()
        {
            @Override
            public void successful(ArrayList<CFInformation> response)
            {
                terms = response;
                
                listViewAdapter.notifyDataSetChanged();
            }
            
            @Override
            public void failure(Throwable error)
            {
            
            }
        });
    }
    
    /**
     * Groups are read from terms by position; getGroup and getChild return null, so items can't be
     * fetched through the adapter API.
     */
    public class LPTermsListViewAdapter extends BaseExpandableListAdapter
    {
        private LPTermsActivity activity;
        public LPTermsListViewAdapter(LPTermsActivity activity)
        {
            this.activity = activity;
        }
        
        @Override
        public int getGroupCount()
        {
            return terms != null ? terms.size() : 0;
        }
        
        @Override
        public int getChildrenCount(int groupPosition)
        {
            // Each loaded group has exactly one child, the web view showing that document.
            return terms != null ? 1 : 0;
        }
        
        @Override
        public Object getGroup(int groupPosition)
        {
            return null;
        }
        
        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return null;
        }
        
        @Override
        public long getGroupId(int groupPosition)
        {
            return 0;
        }
        
        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return 0;
        }
        
        @Override
        public boolean hasStableIds()
        {
            return false;
        }
        
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // A fresh view is inflated on every call, with the adapter's activity supplying the
            // context.
            CFInformation term = terms.get(groupPosition);
            
            View view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.information_section_cell, null);
            
            TextView textViewTitle = (TextView)view.findViewById(R.id.textView);
            textViewTitle.setText(term.title);

            return view;
        }
        
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            CFInformation term = terms.get(groupPosition);
            
            View view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.information_cell, null);

            WebView webViewInfo = (WebView)view.findViewById(R.id.webViewInfo);
            // JavaScript is turned on before loadUrl, so the page's scripts run when it loads.
            webViewInfo.getSettings().setJavaScriptEnabled(true);
            webViewInfo.loadUrl(term.url);
            
            return view;
        }
        
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            // Children aren't selectable, so taps in the web view area don't register as list
            // selections.
            return false;
        }
    }
}
