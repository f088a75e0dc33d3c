/*
 * Shows a progress bar with a percent label and a cancel button inside a fragment. A plain tap on
 * cancel only shows a toast asking for a long press, and a long press calls the CancelListener set
 * through setCancelListener. setProgress writes to the views found in onCreateView, so it must not
 * be called before the view exists.
 */
package app.editor.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.res.LayoutIds;
import app.res.StringRes;
import app.res.TimelineViewIds;

public class ProgressDialogFragment extends Fragment{
 ProgressBar progressBar;
 TextView messageText;
 /**
  * Starts at 0, so a first setProgress that truncates to 0 leaves the bar and label untouched.
  */
 int progressPercent=0;
 private CancelListener cancelListener;
 public interface CancelListener{
  public void onCancel();
 }

 public ProgressDialogFragment() {
 }
 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
  View rootView = inflater.inflate(LayoutIds.frag_progress, container, false);
  progressBar=rootView.findViewById(TimelineViewIds.progressbar);
  messageText=rootView.findViewById(TimelineViewIds.textview);
  Button cancelButton=rootView.findViewById(TimelineViewIds.cancel_button);
  // There is no null check, so setCancelListener must be called before the user can long-press.
  cancelButton.setOnLongClickListener((v)->{cancelListener.onCancel();return false;});
  cancelButton.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    Toast.makeText(requireContext(), getString(StringRes.longpress_cancel),Toast.LENGTH_SHORT).show();
   }
  });

  return rootView;
 }

 public void setCancelListener(CancelListener listener){
  cancelListener=listener;
 }
 /**
  * fraction is a 0 to 1 fraction truncated to a percent, so 0.456 gives 45. The views are touched only
  * when the percent changes, and they exist only after onCreateView.
  */
 public void setProgress(float fraction){
  int percent=(int)(fraction*100);
  if(progressPercent!= percent){
   progressPercent= percent;
   progressBar.setProgress(progressPercent);
   messageText.setText(progressPercent+"%");
  }
 }

}
