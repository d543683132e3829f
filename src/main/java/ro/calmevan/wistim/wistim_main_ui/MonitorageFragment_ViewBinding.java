/*
 * Fills a MonitorageFragment's string fields from the app's string resources at construction,
 * under Butterknife's Unbinder contract. The view-based constructor takes the view's context and
 * delegates to the context constructor, where every lookup happens. Only strings are assigned, and
 * no views or listeners are held.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;

import ro.calmevan.wistim.R;

public class MonitorageFragment_ViewBinding implements Unbinder {
  @Deprecated
  public MonitorageFragment_ViewBinding(MonitorageFragment target, View source) {
    this(target, source.getContext());
  }

  public MonitorageFragment_ViewBinding(MonitorageFragment target, Context context) {
    Resources res = context.getResources();
    target.stringNoHormonalReports = res.getString(R.string.no_hormone_reports);
    target.stringNoEcographyReports = res.getString(R.string.no_ecography_reports);
    target.stringHormonalReports = res.getString(R.string.hormone_reports);
    target.stringEcographyReports = res.getString(R.string.echography_reports);
    target.stringInfoFilesHormonalDosages = res.getString(R.string.info_files_hormonal_dosages);
    target.stringInfoFilesEcographies = res.getString(R.string.info_files_ecographies);
    target.stringEstradiol = res.getString(R.string.estradiol);
    target.stringLh = res.getString(R.string.lh);
    target.stringProgesterone = res.getString(R.string.progesterone);
    target.stringBhcg = res.getString(R.string.bhcg);
    target.stringFollicleLeft = res.getString(R.string.follicle_left);
    target.stringFollicleRight = res.getString(R.string.follicle_right);
    target.stringEndometrial = res.getString(R.string.endometrial);
    target.stringEcographyComment = res.getString(R.string.ecography_comment);
  }

  /**
   * Left empty because the assigned strings hold no views or listeners to release and stay valid
   * after the fragment's views are gone.
   */
  @Override
  public void unbind() {
  }
}
