/*
 * Hosts the app's main screen: four image buttons switch one shared container between four tab
 * fragments. onCreate drops any fragments saved from an earlier instance, builds the tabs,
 * registers with the application and starts a network-state receiver that onDestroy unregisters.
 * initMainTab fills the button and fragment lists in the same index order and clicks tab 0. Each
 * TabOnClickListener then shows its fragment, hides the others, swaps the icons and records the
 * index in curIndex. A login result from LoginAct switches to tab 1.
 */
package com.ralnozo.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralnozo.app.CccomicApp;
import com.ralnozo.app.R;
import com.ralnozo.app.recv.ListenNetStateChangeReceiver;
import com.ralnozo.app.ui.book.BooksFrg;
import com.ralnozo.app.ui.category.CategoryFrg;
import com.ralnozo.app.ui.more.MoreFrg;
import com.ralnozo.app.ui.recom.RecomFrg;
import com.ralnozo.app.ui.user.LoginAct;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;

public class CCMainAct extends FragmentActivity 
{
   private String logTag = "maintab";
   private ListenNetStateChangeReceiver mNetStateChangeReceiver;
   private ArrayList<ImageView> mTabBtns;  
   private ArrayList<Fragment> mTabContents;
   private FragmentManager mFm;
   /**
    * Array order fixes each tab's index, which must match mTabContents: recom is RecomFrg (0),
    * book is BooksFrg (1), search is CategoryFrg (2), more is MoreFrg (3).
    */
   private int[] mTabIds = 
       new int[]{R.id.tab_btn_recom, R.id.tab_btn_book, R.id.tab_btn_search, R.id.tab_btn_more};
   /**
    * -1 means no tab is shown yet, so the first click from initMainTab always passes the curIndex
    * check in onClick.
    */
   private int curIndex = -1;
   private AlertDialog mTipDialog;

   @Override  
   protected void onCreate(Bundle savedInstanceState) 
   {
     // The saved-fragment key must be removed before super.onCreate, which restores fragments from
     // it; otherwise restored copies would sit in tabcontents next to the fresh fragments
     // initMainTab adds.
     if (savedInstanceState != null)
     {
            savedInstanceState.remove("android:support:fragments");
            FragmentManager fragmentManager = getSupportFragmentManager();  
            List<Fragment> fragList = fragmentManager.getFragments();  
            if (fragList != null && !fragList.isEmpty())
            {
                FragmentTransaction ft = fragmentManager.beginTransaction();  
                for (Fragment fragment : fragList)
                {  
                    ft.remove(fragment);
                }  
                ft.commit();
            }
      }
      
      super.onCreate(savedInstanceState);  
      setContentView(R.layout.cc_main);  
        
      /* Umeng Feedback */  
      FeedbackAgent agent = new FeedbackAgent(this.getBaseContext());  
      agent.sync();  
        
      /* App activity */    
      CccomicApp myApp = (CccomicApp) getApplication();  
      myApp.addActivity(this);   
      
      // Must follow setContentView, because initMainTab looks up the tab buttons in the inflated
      // layout.
      initMainTab();
      UmengUpdateAgent.update(this);
      
      IntentFilter filter = new IntentFilter();  
      filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);  
      filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);  
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      mNetStateChangeReceiver = new ListenNetStateChangeReceiver();        
      // Registered once per onCreate; onDestroy unregisters this same instance, so the two calls
      // must stay paired.
      registerReceiver(mNetStateChangeReceiver, filter);
   }
   

   /**
    * super is not called, so neither the fragment manager nor the views write anything to
    * outState.
    */
   @Override
   protected void onSaveInstanceState(Bundle outState) 
   {
       /*
        * No state is saved; the tab fragments are created anew in onCreate.
        */
   }

   @Override
   protected void onDestroy() 
   {
      if (mNetStateChangeReceiver != null)
      {
          unregisterReceiver(mNetStateChangeReceiver);
      }
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      boolean rc = true;
      // Only the first back event (repeat count 0) is handled, and it sends the task to the
      // background instead of finishing. Held-key repeats and all other keys go to the default
      // handling.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
      {
          moveTaskToBack(true);
      }else
      {
          rc = super.onKeyDown(keyCode, event);
      }

      return rc;
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) 
   {
       super.onActivityResult(requestCode, resultCode, data);
       // After a login, tab 1 (BooksFrg) is selected unless it is already current. performClick
       // goes through the same listener, so icons and fragments change together.
       if (resultCode == LoginAct.RESULT_LOGIN && curIndex != 1)
       {
           mTabBtns.get(1).performClick();
       }
   }

   private class TabOnClickListener implements View.OnClickListener 
   {
       private int currentTabIndex;  
     
       public TabOnClickListener(int index)
       {  
           currentTabIndex = index;  
       }  
     
       @Override  
       public void onClick(View v) 
       {  
           // Clicking the tab that is already current does nothing.
           if (curIndex != currentTabIndex)
           {  
               FragmentTransaction ft = 
                   mFm.beginTransaction();  

               // Every button is updated: the selected index gets its "_s" icon and each other
               // button its plain icon, picked by view id.
               for (int i = 0; i < mTabIds.length; i++)
               {
                   ImageView btn = mTabBtns.get(i);
                   switch (btn.getId())
                   { 
                       case R.id.tab_btn_recom:
                           btn.setImageResource(
                               (currentTabIndex == i)? 
                               R.drawable.icon_tab_recom_s:R.drawable.icon_tab_recom);
                           break;
                      case R.id.tab_btn_book:
                          btn.setImageResource(
                              (currentTabIndex == i)? 
                              R.drawable.icon_tab_book_s:R.drawable.icon_tab_book);
                          break;
                      case R.id.tab_btn_search:
                          btn.setImageResource(
                              (currentTabIndex == i)? 
                              R.drawable.icon_tab_search_s:R.drawable.icon_tab_search);
                          break;
                      case R.id.tab_btn_more:
                          btn.setImageResource(
                              (currentTabIndex == i)? 
                              R.drawable.icon_tab_more_s:R.drawable.icon_tab_more);
                          break;        
                      default:
                          break;
                   }
                   Fragment frg = mTabContents.get(i);
                   if (currentTabIndex == i)
                   {
                       // A fragment is added to the container only the first time its tab is
                       // chosen. Later selections only show it, and leaving the tab hides it, so
                       // its views are kept.
                       if (!frg.isAdded())
                       {
                           ft.add(R.id.tabcontents, frg);
                           frg.setUserVisibleHint(true);
                       }else 
                       {
                           if (!frg.isVisible())
                           {
                               ft.show(frg);
                               frg.setUserVisibleHint(true);
                           }
                       }
                   }else if (frg.isAdded())
                   {  
                       ft.hide(frg); 
                       frg.setUserVisibleHint(false);
                   }              
              }
               // Set before the commit so the next click compares against the new tab.
               curIndex = currentTabIndex;
               // The state-loss variant does not throw when a click, for example from
               // onActivityResult, arrives after the activity's state was saved.
               ft.commitAllowingStateLoss();
          }
       }
   }
   
   @Override
   protected void onPause() 
   {
       super.onPause();
       // Analytics pause and resume calls are paired in onPause and onResume.
       MobclickAgent.onPause(this);
   }
   
   @Override
   protected void onResume()
   {
       super.onResume(); 
       MobclickAgent.onResume(this);
   }
   
   private void initMainTab()  
   {   
      mTabBtns = new ArrayList<ImageView>();  
      for (int i = 0; i < mTabIds.length; i++)
      {  
          ImageView tabBtn = (ImageView)findViewById(mTabIds[i]);  
          mTabBtns.add(tabBtn);  
          // Each listener keeps its own index i, the same index used for mTabContents.
          tabBtn.setOnClickListener(new TabOnClickListener(i));
      }    
      
      mTabContents = new ArrayList<Fragment>();  
      mTabContents.add(new RecomFrg());    
      mTabContents.add(new BooksFrg());  
      mTabContents.add(new CategoryFrg());
      mTabContents.add(new MoreFrg());
      
      mFm = getSupportFragmentManager();
      // mFm must be set before this click, because the listener begins its transaction on it.
      mTabBtns.get(0).performClick();
   }
}
