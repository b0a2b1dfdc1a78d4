/*
 * Builds an Android settings screen at runtime that edits a cron-style schedule passed in the
 * launching Intent, then returns the edited schedule and notification switches as the activity
 * result. onCreate reads manifest meta-data flags to decide which rows exist and builds them
 * through createPreference. It then parses the incoming "cron" extra with SchedulingPattern, and
 * initializePreferences turns that pattern into the shared fields freqValue, times and the from/to
 * hours. Every later change goes through applyDatasetChanges, which keeps enabled states and
 * summaries consistent with those fields. On back, saveAlarm rebuilds a cron string from the same
 * fields and calls setResult.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TimePicker;

import com.taldetra.mob.android.scheduler.cron.SchedulingPattern;
import com.taldetra.mob.android.scheduler.cron.ValueMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class SchedulerPreferenceActivity extends PreferenceActivity {

   /**
    * Hour window used by the "Enabled From/To" rows. The 9 and 20 defaults hold until
    * initializePreferences reads a bounded hour field, and only the hours reach the saved cron.
    */
   private int mFromHour = 9;
   private int mFromMinutes = 0;
   private int mToHour = 20;
   private int mToMinutes = 0;

   private CheckBoxPreference mEnabled;
   private RepeatPreference mRepeatPref;
   private Preference mFrom;
   private Preference mTo;
   private ListPreference mFrequencyPref;
   /**
    * Plain Preference listing specific run times. It is enabled only when freqValue is "s", and
    * saveAlarm uses its enabled state to choose between a times list and a frequency pattern.
    */
   Preference timeListPreference;
   private PreferenceScreen preferenceScreen;
   /**
    * Notification type keys from meta-data, null when none are configured. Each type gets its own
    * options category and key suffix, and labels are replaced by generated ones when their count
    * differs.
    */
   String[] notificationTypes;
   String[] notificationTypesLabels;
   private SharedPreferences prefs;
   String taskClassName;

   //cron fields
   Boolean showDaysOfWeek;
   Boolean showFrequency;
   Boolean showWhatTimeFrequency;
   Boolean showEnabledFromTo;
   Boolean showNotificationSettings;
   /**
    * Selected frequency as a number plus "m" or "h", or "s" for specific times. "2h" matches what
    * DEF_SCHEDULE parses to.
    */
   String freqValue="2h";
   /**
    * Specific run times kept sorted by hour then minute; saveAlarm writes each one as a separate
    * "|"-joined cron entry.
    */
   final ArrayList<SimpleTime> times = new ArrayList<SimpleTime>();

   @Override
   protected void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      // Counts category rows up to and including the time list, so the long-click handler can find
      // that row's position in the ListView.
      int timeListPreferenceCount=0;
      showDaysOfWeek=MetaDataUtils.getBoolean(this, "SchedulerPreferenceActivity.show.daysOfWeek",true);
      showFrequency=MetaDataUtils.getBoolean(this, "SchedulerPreferenceActivity.show.frequency",true);
      showWhatTimeFrequency=MetaDataUtils.getBoolean(this, "SchedulerPreferenceActivity.show.SelectAtWhatTimes",true);
      showEnabledFromTo=MetaDataUtils.getBoolean(this, "SchedulerPreferenceActivity.show.enabledFromTo",true);
      showNotificationSettings=MetaDataUtils.getBoolean(this, "SchedulerPreferenceActivity.show.notificationSettings",true);
      String notificationTypesString=MetaDataUtils.getString(this, "SchedulerPreferenceActivity.notificationTypes",null);
      if(notificationTypesString!=null && !"".equals(notificationTypesString.trim())){
         notificationTypes = notificationTypesString.split(",");
      }
      // With no labels meta-data, splitting "" gives one empty label, so any type count other than
      // one gets generated labels. For types "a,b" the labels become "Notification type: a" and
      // "Notification type: b"; a single type keeps the empty label.
      notificationTypesLabels=MetaDataUtils.getString(this, "SchedulerPreferenceActivity.notificationTypesLabels","").split(",");
      if(notificationTypes!=null && notificationTypesLabels.length!=notificationTypes.length){
         notificationTypesLabels= new String[notificationTypes.length];
         for(int i=0;i<notificationTypes.length;i++){
            notificationTypesLabels[i]="Notification type: "+notificationTypes[i];
         }
      }
      preferenceScreen=getPreferenceManager().createPreferenceScreen(this);
      setPreferenceScreen(preferenceScreen);
      preferenceScreen.setTitle("General Settings");

      HeaderPreference header = new HeaderPreference(this);
      header.setOrder(0);
      preferenceScreen.addPreference(header);

      PreferenceCategory backgroundCategory = new PreferenceCategory(this);
      backgroundCategory.setTitle("Scheduler Configuration");
      backgroundCategory.setOrder(1);
      preferenceScreen.addPreference(backgroundCategory);
      prefs=PreferenceManager.getDefaultSharedPreferences(this);

      // Create the Preferences and add to PreferenceScreen
      mEnabled = (CheckBoxPreference) createPreference(PREFERENCE_TYPE_CHECKBOX, "Enabled",
              "Uncheck to disable", "cron.enabled", -1 , false, null, null, null);
      backgroundCategory.addPreference(mEnabled);
      timeListPreferenceCount++;

      if(showDaysOfWeek) {
         mRepeatPref = (RepeatPreference) createPreference(PREFERENCE_TYPE_REPEAT, "Days Of the Week",
              null, "cron.daysofweek",  -1, false, null, null, null);
         backgroundCategory.addPreference(mRepeatPref);
         timeListPreferenceCount++;
      }
      // Created in every configuration; its null type makes createPreference return a plain
      // clickable Preference.
      timeListPreference = createPreference(null, "At This Times",
              null, "times",  -1, false, null, null, null);

      if(showFrequency) {
         // Each value is a number plus a unit, which applyDatasetChanges parses for summaries and
         // saveAlarm maps to cron steps.
         String[] frequenciesValues= new String[]{"5m","10m","15m","30m","1h","2h","3h","4h"};
         String[] frequenciesTitles= new String[]{"Every 5 Minutes","Every 10 Minutes","Every 15 Minutes","Every 30 Minutes","Every Hour","Every 2 Hours","Every 3 Hours","Every 4 Hours"};
         if(showWhatTimeFrequency){
            String[] frequenciesTitlesNew = new String[frequenciesTitles.length + 1];
            System.arraycopy(frequenciesTitles, 0, frequenciesTitlesNew, 0, frequenciesTitles.length);
            frequenciesTitlesNew[frequenciesTitles.length] = "Select At what Times";
            frequenciesTitles=frequenciesTitlesNew;
            String[] frequenciesValuesNew= new String[frequenciesValues.length + 1];
            System.arraycopy(frequenciesValues, 0, frequenciesValuesNew, 0, frequenciesValues.length);
            // "s" is the marker value for specific times.
            frequenciesValuesNew[frequenciesValues.length] = "s";
            frequenciesValues=frequenciesValuesNew;
         }
         mFrequencyPref = (ListPreference) createPreference(PREFERENCE_TYPE_LIST, "Frequency",
                 null, "cron.daysofweek", -1, false, "Frequency", frequenciesTitles, frequenciesValues);
         // freqValue is stored before applyDatasetChanges runs, so that method can switch the time
         // list and From/To rows in the same step.
         mFrequencyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
               freqValue = String.valueOf(newValue);
               applyDatasetChanges();
               return true;
         }

         });
       backgroundCategory.addPreference(mFrequencyPref);
       //disable the time list until "Select At what Times" is chosen
       timeListPreference.setEnabled(false);
         timeListPreferenceCount++;
      }
      timeListPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
         @Override
         public boolean onPreferenceClick(Preference preference) {
            // Launch the TimePickerDialog
            new TimePickerDialog(SchedulerPreferenceActivity.this, new TimePickerDialog.OnTimeSetListener() {
               public void onTimeSet(TimePicker view, int h, int m) {
                  // Sorting after each add keeps times chronological, so getLastHour and
                  // getLastMinute seed the next dialog with the latest time.
                  times.add(new SimpleTime(h, m));
                  Collections.sort(times);
                  applyDatasetChanges();
               }
            }, getLastHour(), getLastMinute(), DateFormat.is24HourFormat(SchedulerPreferenceActivity.this)).show();
            return false;
         }

         private int getLastHour() {
            // With no times yet the dialog opens at 9:00, the same time saveAlarm adds when the
            // list is empty.
            return times.size() == 0 ? 9 : times.get(times.size() - 1).h;
         }

         private int getLastMinute() {
            return times.size() == 0 ? 0 : times.get(times.size() - 1).m;
         }

      });
      backgroundCategory.addPreference(timeListPreference);
      timeListPreferenceCount++;

      if(showEnabledFromTo) {
         mFrom = createPreference(null, "Enabled From...",
                null, "cron.from",  -1, false, null, null, null);
         mTo = createPreference(null, "Enabled To...",
                null, "cron.to",  -1, false, null, null, null);
         backgroundCategory.addPreference(mFrom);
         backgroundCategory.addPreference(mTo);
      }
      if(showNotificationSettings){
         if(notificationTypes!=null){
            for(int i=0;i<notificationTypes.length;i++){
               addNotificationSettingSection(notificationTypes[i], notificationTypesLabels[i]);
            }
         }else{
            addNotificationSettingSection(null, null);
         }
      }

      String cron = getIntent().getStringExtra("cron");
      // The enabled flag defaults to true when the caller omits it.
      mEnabled.setChecked(getIntent().getBooleanExtra("cron.enabled", true));

      String title= getIntent().getStringExtra("task.name");
      if(title==null){
         title="Scheduler Configuration";
      }else{
         title=title+" Configuration";
      }
      Log.i("taldetra-scheduler","Config Scheduler for: "+title);
      setTitle(title);
      // The time list's ListView position: the header and category rows come first, then the rows
      // counted into the category up to and including the time list.
      final int timeListPreferencePos = timeListPreferenceCount + 1;
      // Long-pressing the time list row clears all times. Any other row returns false, so default
      // handling still runs.
      getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
         public boolean onItemLongClick(AdapterView<?> parent, View view,
                                        int pos, long id) {
            if(pos==timeListPreferencePos){
               times.clear();
               applyDatasetChanges();
               return true;
            }
            return false;
         }
      });
      // Kept only to be passed back unchanged in the result Intent.
      taskClassName = getIntent().getStringExtra("task.class");

      // A missing or empty schedule falls back to DEF_SCHEDULE, which initializePreferences reads
      // as every 2 hours from 8 to 20.
      if (cron == null  || cron.length() == 0) {
         cron = DEF_SCHEDULE;
      }
      SchedulingPattern pattern = new SchedulingPattern(cron);
      initializePreferences(pattern);
   }

   private void addNotificationSettingSection(String notificationType, String notificationTypeLabel) {
      // Untyped sections use bare keys such as "cron.sound"; typed ones append "." and the type,
      // matching the keys saveAlarm looks up.
      String notificationKeyPostfix=(notificationType==null?"":"."+notificationType);

      PreferenceCategory settingsCategory = new PreferenceCategory(this);
      if(notificationType==null){
         settingsCategory.setTitle("Notification options");
      }else{
         settingsCategory.setTitle(notificationTypeLabel+" Options");
      }
      // Every notification category gets order 2, so all of them follow the scheduler category.
      settingsCategory.setOrder(2);
      preferenceScreen.addPreference(settingsCategory);
      CheckBoxPreference statusBarNotifEnabled =(CheckBoxPreference)createPreference(PREFERENCE_TYPE_CHECKBOX, notificationTypeLabel==null?"Status bar Notification":notificationTypeLabel,
              "Enable notifications in the status bar when new notification arrives", "cron.statusBar"+notificationKeyPostfix,
              -1, false, null, null, null);
      settingsCategory.addPreference(statusBarNotifEnabled);
      CheckBoxPreference soundEnabled =(CheckBoxPreference)createPreference(PREFERENCE_TYPE_CHECKBOX, "Sound",
              "Also play sound when notification arrives", "cron.sound"+notificationKeyPostfix,
              -1, false, null, null, null);
      settingsCategory.addPreference(soundEnabled);
      // Sound, vibrate and led depend on the status bar key, so the framework disables them while
      // the status bar box is unchecked.
      soundEnabled.setDependency(statusBarNotifEnabled.getKey());
      CheckBoxPreference vibrateEnabled =(CheckBoxPreference)createPreference(PREFERENCE_TYPE_CHECKBOX, "Vibrate",
              "Also vibrate when notification arrives", "cron.vibrate"+notificationKeyPostfix,
              -1, false, null, null, null);
      settingsCategory.addPreference(vibrateEnabled);
      vibrateEnabled.setDependency(statusBarNotifEnabled.getKey());
      CheckBoxPreference ledEnabled =(CheckBoxPreference)createPreference(PREFERENCE_TYPE_CHECKBOX, "Led",
              "Also blick led when notification arrives", "cron.led"+notificationKeyPostfix,
              -1, false, null, null, null);
      settingsCategory.addPreference(ledEnabled);
      ledEnabled.setDependency(statusBarNotifEnabled.getKey());

      //set default options
      String defaultSettingsString=MetaDataUtils.getString(this, "SchedulerPreferenceActivity.notificationTypes.defaultSettings"+(notificationType==null?"":"."+notificationType),"statusBar=enabled,vibrate=disabled,led=disabled,sound=disabled");
      Map<String,String> defaultSettingsMap= StringUtils.options2map(",", '=', defaultSettingsString);
      // A stored preference value wins. Otherwise a box is checked only if its default entry is
      // exactly "enabled", so a missing or different value leaves it unchecked.
      ledEnabled.setChecked(prefs.getBoolean("cron.led"+notificationKeyPostfix, "enabled".equals(defaultSettingsMap.get("led"))));
      soundEnabled.setChecked(prefs.getBoolean("cron.sound"+notificationKeyPostfix, "enabled".equals(defaultSettingsMap.get("sound"))));
      vibrateEnabled.setChecked(prefs.getBoolean("cron.vibrate"+notificationKeyPostfix, "enabled".equals(defaultSettingsMap.get("vibrate"))));
      statusBarNotifEnabled.setChecked(prefs.getBoolean("cron.statusBar"+notificationKeyPostfix, "enabled".equals(defaultSettingsMap.get("statusBar"))));
   }

   @Override
   public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
      // Each dialog opens at the current hour and minute, and on confirm stores the new values and
      // refreshes the summaries. The super call still runs for every click.
      if (preference == mFrom) {
         new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int h, int m) {
               mFromHour = h;
               mFromMinutes = m;
               applyDatasetChanges();
            }
         }, mFromHour, mFromMinutes, DateFormat.is24HourFormat(this)).show();
      } else if (preference == mTo) {
         new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int h, int m) {
               mToHour = h;
               mToMinutes = m;
               applyDatasetChanges();
            }
         }, mToHour, mToMinutes, DateFormat.is24HourFormat(this)).show();
      }
      return super.onPreferenceTreeClick(preferenceScreen, preference);
   }

   /**
    * Only stores the result; finishing happens in onKeyDown. A second saveAlarm call rebuilds the
    * same result, since the default 9:00 time is added only once.
    */
   @Override
   public void onBackPressed() {
      // click system bar back button
      saveAlarm();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Saves and finishes on the back key before passing the event on.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         saveAlarm();
         finish();
      }
      return super.onKeyDown(keyCode, event);
   }

   private void applyDatasetChanges() {
      // Without a frequency row the mode is forced to "s". This keeps mFrequencyPref, which is
      // null in that case, out of the branches below.
      if(showFrequency){
         mFrequencyPref.setValue(freqValue);
      }else {
         freqValue="s";
      }
      // Hour-range-only layout: the time list stays off and From/To stay editable.
      if(showEnabledFromTo && !showFrequency){
            timeListPreference.setEnabled(false);
            mFrom.setEnabled(true);
            mTo.setEnabled(true);
      }else {
         // "s" enables the time list and disables From/To, because a list of times carries no hour
         // window.
         if(freqValue.equals("s")) {
            if(showFrequency){
               mFrequencyPref.setSummary("At Specific Times");
            }
            timeListPreference.setEnabled(true);
            if(showEnabledFromTo){
               mFrom.setEnabled(false);
               mTo.setEnabled(false);
            }
            if(times.isEmpty()){
               timeListPreference.setSummary("Click to select what time");
            }else {
               timeListPreference.setSummary(times.toString() + " click to add, long click to reset");
            }
         }else{
            // Strips the unit letter: "15m" gives 15 and "Every 15 Minutes", while "2h" gives 2
            // and "Every 2 Hours".
            int n = Integer.parseInt(freqValue.substring(0, freqValue.length() - 1));
            if(freqValue.endsWith("m")) {
               mFrequencyPref.setSummary("Every " + n + " Minutes");
            }else{
               mFrequencyPref.setSummary("Every " + n + " Hours");
            }
            timeListPreference.setEnabled(false);
            if(showEnabledFromTo){
               mFrom.setEnabled(true);
               mTo.setEnabled(true);
            }
            timeListPreference.setSummary("Run 1,2,3... times a day. Choose Frequency > Select Times to enable");
         }
      }
      if(showEnabledFromTo) {
         // Summaries show the hour with minutes set to 0, because saveAlarm writes only hours into
         // the range.
         mFrom.setSummary("From " + TimeUtils.formatTime(mFromHour, 0));
         mTo.setSummary("To " + TimeUtils.formatTime(mToHour,0));
      }
   }

   private void initializePreferences(SchedulingPattern pattern) {
      if(showDaysOfWeek) {
         // Reads only the first pattern's day-of-week matcher. Indices 0 to 5 take cron days 1 to
         // 6 and index 6 takes day 0; appendDaysOfWeek writes index i back as i+1, so index 6 is
         // saved as 7.
         ValueMatcher vm = pattern.dayOfWeekMatchers.get(0);
         RepeatPreference.DaysOfWeek d = new RepeatPreference.DaysOfWeek(0);
         d.set(0, vm.match(1));
         d.set(1, vm.match(2));
         d.set(2, vm.match(3));
         d.set(3, vm.match(4));
         d.set(4, vm.match(5));
         d.set(5, vm.match(6));
         d.set(6, vm.match(0));
         mRepeatPref.setDaysOfWeek(d);
      }
      if(showEnabledFromTo && !showFrequency){
         // Only the hour range is shown: "0 7-22 * * *" gives from 7 to 22.
         String hours=pattern.hourMatchers.get(0).asString();
         if(hours.contains("-")) {
            readHourRange(hours);
         }
      }else {
         // Several "|" entries, or no "/" anywhere, mean specific times, and then each hour and
         // minute field must be a single number. For "0 9 * * *|30 18 * * *" the times become
         // 09:00 and 18:30.
         if (pattern.hourMatchers.size() > 1 || !pattern.toString().contains("/")) {
            freqValue="s";
            for (int i = 0; i < pattern.hourMatchers.size(); i++) {
               times.add(new SimpleTime(Integer.parseInt(pattern.hourMatchers.get(i).asString()),
                       Integer.parseInt(pattern.minuteMatchers.get(i).asString())));
            }
            Collections.sort(times);
         }else{
            String minutes=pattern.minuteMatchers.get(0).asString();
            String hours=pattern.hourMatchers.get(0).asString();
            //m or h
            if(minutes.contains("/")){
               int m=Integer.parseInt(minutes.substring(minutes.indexOf("/")+1,minutes.length()));
               freqValue=m+"m";
            }else if(hours.contains("/")){
               int h=Integer.parseInt(hours.substring(hours.indexOf("/")+1,hours.length()));
               freqValue=h+"h";
            }
            // A bounded hour field must contain "-".
            if(!hours.startsWith("*")) {
               readHourRange(hours);
            }
         }
      }
      // Refreshes after loading so enabled states and summaries match the parsed values.
      applyDatasetChanges();
   }

   /** From and to hours of a bounded hour field. The to-hour ends at the "/" if there is one, so
    * "8-20/2" and "9-20" both give 8 or 9 to 20. */
   private void readHourRange(String hours) {
      // The field must contain "-": with none, indexOf returns -1 and substring throws. For
      // "8-20/2", "-" is at index 1 and "/" at index 4, so the to-hour is substring(2, 4), which
      // is "20".
      mFromHour=Integer.parseInt(hours.substring(0, hours.indexOf("-")));
      int endHoursIndexSlash = hours.indexOf("/");
      int endHours = hours.length();
      if(endHoursIndexSlash != -1) {
         endHours = endHoursIndexSlash;
      }
      mToHour=Integer.parseInt(hours.substring(hours.indexOf("-") + 1, endHours));
   }

   private void saveAlarm() {
      StringBuilder resultCron = new StringBuilder();
      // The time list's enabled state, set by applyDatasetChanges, chooses which form of cron is
      // written.
      if(timeListPreference.isEnabled()){
         if(times.isEmpty()){
            // An empty list saves 9:00, and that time stays in times afterwards.
            times.add(new SimpleTime(9, 0));
         }
         for(SimpleTime t: times) {
            if(resultCron.length()>0) {
               resultCron.append("|");
            }
            // Each time is written minute first. Times 9:00 and 18:30 with Monday and Wednesday
            // give "0 9 * * 1,3|30 18 * * 1,3".
            resultCron.append(t.m).append(" ").append(t.h).append(" * * ");
            appendDaysOfWeek(resultCron);
         }
      }else{
         if(freqValue.endsWith("m")){
            if("5m".equals(freqValue)){
               resultCron.append("*/5 ");
            }else if("10m".equals(freqValue)){
               resultCron.append("*/10 ");
            }else if("15m".equals(freqValue)){
               resultCron.append("*/15 ");
            }else if("20m".equals(freqValue)){
               resultCron.append("*/20 ");
            }else if("30m".equals(freqValue)){
               resultCron.append("*/30 ");
            }
         }else{
            resultCron.append("0 ");
         }
         // The hour field is the From-To range, or "*" when those rows are hidden.
         if(showEnabledFromTo) {
            resultCron.append(mFromHour).append("-").append(mToHour);
         }else{
            resultCron.append("*");
         }
         if(freqValue.endsWith("h")){
            if("1h".equals(freqValue)){
               resultCron.append("/1 ");
            }else if("2h".equals(freqValue)){
               resultCron.append("/2 ");
            }else if("3h".equals(freqValue)){
               resultCron.append("/3 ");
            }else if("4h".equals(freqValue)){
               resultCron.append("/4 ");
            }else if("6h".equals(freqValue)){
               resultCron.append("/6 ");
            }else if("8h".equals(freqValue)){
               resultCron.append("/8 ");
            }
         }else{
            resultCron.append(" ");
         }
         resultCron.append("* * ");
         appendDaysOfWeek(resultCron);
      }
      Intent i=new Intent();
      i.putExtra("cron", resultCron.toString());
      i.putExtra("cron.enabled", mEnabled.isChecked());
      //just pass back the extra task info
      i.putExtra("task.class", taskClassName);
      // Copies each notification checkbox state into an extra named by its preference key, so the
      // caller sees the same keys addNotificationSettingSection built.
      if(showNotificationSettings){
         if(notificationTypes!=null)
         {
            i.putExtra("notificationTypes", notificationTypes);
           for(int t=0;t<notificationTypes.length;t++){
            String key="cron.statusBar."+notificationTypes[t];
            CheckBoxPreference statusBarPref =  (CheckBoxPreference)preferenceScreen.findPreference(key);
            i.putExtra(key, statusBarPref.isChecked());
            key="cron.vibrate."+notificationTypes[t];
            CheckBoxPreference vibratePref =  (CheckBoxPreference)preferenceScreen.findPreference(key);
            i.putExtra(key, vibratePref.isChecked());
            key="cron.led."+notificationTypes[t];
            CheckBoxPreference ledPref =  (CheckBoxPreference)preferenceScreen.findPreference(key);
            i.putExtra(key, ledPref.isChecked());
            key="cron.sound."+notificationTypes[t];
            CheckBoxPreference soundPref =  (CheckBoxPreference)preferenceScreen.findPreference(key);
            i.putExtra(key, soundPref.isChecked());
         }
         }else{
            String key="cron.statusBar";
            CheckBoxPreference statusBarPref =  (CheckBoxPreference)preferenceScreen.findPreference(key);
            i.putExtra(key, statusBarPref.isChecked());
            key="cron.vibrate";
            CheckBoxPreference vibratePref =  (CheckBoxPreference)preferenceScreen.findPreference(key);
            i.putExtra(key, vibratePref.isChecked());

            key="cron.led";
            CheckBoxPreference ledPref =  (CheckBoxPreference)preferenceScreen.findPreference(key);
            i.putExtra(key, ledPref.isChecked());
            key="cron.sound";
            CheckBoxPreference soundPref =  (CheckBoxPreference)preferenceScreen.findPreference(key);
            i.putExtra(key, soundPref.isChecked());
         }
      }

      // The result is set here, but the activity is not finished.
      setResult(RESULT_OK,i);
   }

   private void appendDaysOfWeek(StringBuilder resultCron){
      // Each checked day index i is written as i+1, comma-separated, with the trailing comma
      // removed. No checked days, or no day row, gives "*", the same as every day.
      StringBuffer daysOfWeek = new StringBuffer();
      boolean[] dowArray=new boolean[0];
      if(showDaysOfWeek) {
         dowArray = mRepeatPref.getDaysOfWeek().getBooleanArray();
      }
      for (int i = 0; i < dowArray.length; i++) {
         if (dowArray[i]) {
            daysOfWeek.append(i + 1);
            daysOfWeek.append(",");
         }
      }
      if (daysOfWeek.length() > 0) {
         daysOfWeek.delete(daysOfWeek.length() - 1, daysOfWeek.length());
      }
      if (daysOfWeek.length() == 0) {
         daysOfWeek.append("*");
      }
      resultCron.append(daysOfWeek.toString());
   }

   static final String PREFERENCE_TYPE_CHECKBOX   = "CheckBoxPreference";
   static final String PREFERENCE_TYPE_REPEAT     = "RepeatPreference";
   static final String PREFERENCE_TYPE_LIST       = "ListPreference";
   /**
    * The type string selects the subclass, and null or an unknown type gives a plain Preference.
    * An order of -1 keeps the default order. Every call passes isPersistent false, so the
    * framework does not save these values itself.
    */
   private Preference createPreference ( String type, String title, String summary, String key
           , int order, boolean isPersistent
           , CharSequence dialogTitle, CharSequence[] entries, CharSequence[] entryValues) {
      Preference newPreference;

      if (PREFERENCE_TYPE_CHECKBOX.equals (type)) {
         newPreference = new CheckBoxPreference(this);
      } else if ( PREFERENCE_TYPE_REPEAT.equals (type)) {
         newPreference = new RepeatPreference(this, null);
      } else if ( PREFERENCE_TYPE_LIST.equals (type)) {
         newPreference = new ListPreference(this);
         ((ListPreference)newPreference).setEntries (entries);
         ((ListPreference)newPreference).setDialogTitle (dialogTitle);
         ((ListPreference)newPreference).setEntryValues (entryValues);
      } else {
         newPreference = new Preference(this);
      }

      newPreference.setKey (key);
      if (order != -1) {
         newPreference.setOrder (order);
      }
      newPreference.setTitle (title);
      newPreference.setSummary (summary);
      newPreference.setPersistent (isPersistent);

      return newPreference;
   }

   /**
    * Every 2 hours from 8 to 20 at minute 0, on every day.
    */
   static final String DEF_SCHEDULE = "0 8-20/2 * * *";

   /**
    * A time of day in the specific-times list.
    */
   static class SimpleTime implements Comparable<SimpleTime>{
      Integer h;
      Integer m;

      public SimpleTime(int h, int m) {
         this.h=h;
         this.m = m;
      }

      @Override
      public String toString(){
          // Shown in the time list summary through times.toString(), which wraps the list in
          // square brackets.
          return TimeUtils.formatTime(h,m);
      }

      @Override
      public int compareTo(SimpleTime t) {
         // Orders by hour then minute, so Collections.sort gives chronological order.
         int r=h.compareTo(t.h);
         if(r==0){
            r=m.compareTo(t.m);
         }
         return r;
      }
   }
}
