/*
 * Connects render callbacks to RenderActivity screens. Progress updates the progress fragment,
 * display-ready shows it, finishing shows the share fragment, and release tells the render session
 * and deletes the output. An error builds an alert whose title and hints depend on the error code,
 * offers to email a report with the stack trace, records the exception and deletes the output
 * file. Warnings and destroy events are ignored.
 */
package com.lorvalor.render;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.lorvalor.fbsupport.AnalyticsHelper;
import com.lorvalor.fbsupport.CrashLogger;

import app.media.MediaUtils;

public class RenderListenerImpl implements RenderBase.RenderListener{
    RenderActivity activity;
    public RenderListenerImpl(RenderActivity activity){
        this.activity=activity;
    }

    @Override
    public void onProgress(float progress) {
        activity.progressFragment.setProgress(progress);

    }

    @Override
    public void onReleased() {
        Log.d("RenderListener", "RenderManager onRelease:");
        activity.getRenderSession().onRenderReleased();
        activity.deleteOutput();
    }

    @Override
    public void onDisplayReady() {
        activity.showProgressFragment();
    }

    @Override
    public void onFinished() {
        activity.showShareFragment();
    }

    @Override
    public void onError(int errorCode, Exception e) {
        CrashLogger.logDebug("RenderListener","Rendererror "+errorCode);
        String errorDetails="";
        String message="";
        // With no exception the details stay empty; otherwise each stack frame goes on its own
        // line after the exception text.
        if(e!=null) {
            errorDetails = e.toString()+ e.getLocalizedMessage();
            StackTraceElement[] trace=e.getStackTrace();
            for(int c=0;c<trace.length;c++){
                errorDetails+="\n"+trace[c].toString();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
        String title="";
        // Codes with no branch here, such as 601 from a failed sample write, leave the title empty
        // but still show the dialog.
        if(errorCode==300) {
            title = "Video File create error!";
        }else if(errorCode == 400) {
            title = "Video Read error!";
            // The restart hints are added only for some codes; every code still gets the report
            // request below.
            message+="\n-Close the apps running in backgound\n-Restart and try again with saved project";
        }else if(errorCode == 402) {
            title = "Video Decoder configure error!";
            message+="\n-Close the apps running in backgound\n-Restart and try again with saved project";
        }else if(errorCode == 401) {
            title = "Audio Decoder configure error!";
        }else if(errorCode == 500) {
            title = "Cannot create Video Encoder!";
            message+="\n-Close the apps running in backgound\n-Restart and try again with saved project";
        }else if(errorCode == -100) {
            title = "Audio Encoder Type error!";
        }else if(errorCode == -101) {
            title = "Audio Encoder configure error!";
            message+="\n-Close the apps running in backgound\n-Restart and try again with saved project";
        }else if(errorCode == -102) {
            title = "Audip Encoder Start error!";
            message+="\n-Close the apps running in backgound\n-Restart and try again with saved project";
        }else if(errorCode == 501) {
            title = "Video Encoder Buffer Error!";
            message+="\n-Close the apps running in backgound\n-Restart and try again with saved project";
        }
        else if(errorCode == 503) {
            title = "Video Encoder Release error!";
        }


        message+="\n\nPlease take a moment to send error report to developer.";
        // Built once and captured by the button listener, so the emailed text is the same whenever
        // the button is pressed.
        final String report ="ErrorCode:"+errorCode+" message:\n"+ errorDetails;
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("Send Report!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The analytics event is logged before the mail composer opens, with the
                        // report as the body.
                        AnalyticsHelper.logEvent("SendReport");
                        MediaUtils.sendEmail(activity,new String[]{"reports@app.example"},"Error Report",report);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        // Recorded whether or not the user sends the report.
        if(e!=null)CrashLogger.recordException(e);
        //Delete media on video trancoding error...
        if(MediaUtils.deleteFile(activity.outputPath)){
            CrashLogger.logDebug("RenderListener", "FileDel");
        }
    }

    @Override
    public void onWarning(int errorCode, String message) {

    }

    @Override
    public void onDestroy() {

    }
}
