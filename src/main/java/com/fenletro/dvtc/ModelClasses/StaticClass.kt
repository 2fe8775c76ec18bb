/*
 * Helpers shared by activities: a progress overlay added to and removed from an activity's root
 * view, and a single-button alert dialog. The overlay view and a showing flag are kept in the
 * companion object, so only one overlay is tracked across the app. A second show is ignored until
 * hideProgressingView clears the flag, so each show should be paired with a hide.
 */
package com.fenletro.dvtc.ModelClasses

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.fenletro.dvtc.R

class StaticClass{
    companion object Factory{
        var PARAMETER = "YOUR_KEY_16_CHAR"
        private var progressView : ViewGroup? = null
        /**
         * Stops repeated showProgressingView calls from stacking overlays. Only
         * hideProgressingView sets it back to false.
         */
        private var isProgressShowing = false

        fun hideProgressingView(activity: Activity){
            // Looks up the same root view that showProgressingView attached the overlay to, so the
            // activity passed here should be the one used to show it.
            val view : ViewGroup = activity.findViewById<View>(android.R.id.content).rootView as ViewGroup
            view.removeView(progressView)
            progressView = null
            isProgressShowing = false
        }

        fun showProgressingView(activity: Activity){
            if(!isProgressShowing){
                isProgressShowing=true
                // Inflated with no parent and then added to the root view rather than the content
                // frame, so it sits above the screen's own layout.
                progressView = activity.layoutInflater.inflate(R.layout.progressbar_layout, null) as ViewGroup
                val view : ViewGroup = activity.findViewById<View>(android.R.id.content).rootView as ViewGroup
                view.addView(progressView)
            }
        }

        fun alertDialog(cxt: Activity, title: String, message:String, action:String) {
            val builder = AlertDialog.Builder(cxt, R.style.DialogTheme)
            builder.setTitle(title)
            builder.setMessage(message)
            builder.setIcon(R.mipmap.ic_launcher_foreground)
            builder.setPositiveButton("Ok") { dialogInterface: DialogInterface, i: Int ->
                    if ("finish" == action)
                        cxt.onBackPressed()
            }
            val alertDialog: AlertDialog = builder.create()
            alertDialog.setCancelable(true)
            alertDialog.show()
        }
    }
}
