/*
 * Lets a signed-in user enter another user's eight-character referral code and, on a match, adds
 * one point to the code owner and one to the current user under the Firebase "users" node. The
 * input is validated on every keystroke through a text watcher, and again on submit before any
 * database query runs. Submitting queries users by referralCode and writes the owner's new points.
 * It then reads the current user's record and writes their new points, and that write's success
 * shows a dialog leading to MainActivity. Skip opens MainActivity directly, and back closes the
 * screen.
 */
package com.fenletro.dvtc.Registration

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.fenletro.dvtc.MainClasses.MainActivity
import com.fenletro.dvtc.ModelClasses.SignUpModel
import com.fenletro.dvtc.ModelClasses.StaticClass
import com.fenletro.dvtc.R

class ReferralCodeActivity : AppCompatActivity() {
    private lateinit var etRCInputLayout: TextInputLayout
    internal lateinit var referralCode: EditText
    private lateinit var btnSubmit: Button
    internal lateinit var auth: FirebaseAuth
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral_code)

        // init must run first because the text watcher and the click handler both use the lateinit
        // views it assigns.
        init()
        textChangeListener(referralCode)

        btnSubmit.setOnClickListener {
            checkReferral()
        }
    }

    private fun init() {
        findViewById<TextView>(R.id.skip).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }

        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }

        etRCInputLayout = findViewById(R.id.etRCInputLayout)
        referralCode = findViewById(R.id.referralCode)
        btnSubmit = findViewById(R.id.btnSubmit)
        auth = FirebaseAuth.getInstance()
    }

    /**
     * The watcher only validates when attached to the referralCode field. It checks the untrimmed
     * text, so surrounding spaces count toward the length here but are trimmed in checkReferral.
     */
    private fun textChangeListener(editTextSample: EditText) {
        editTextSample.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (editTextSample == referralCode) {
                    validateReferral(referralCode.text.toString())
                }
            }
            override fun afterTextChanged(s: Editable) {

            }
        })
    }
   /**
    * Returns true only for a non-blank string of exactly 8 characters, and sets or clears the
    * layout's error as a side effect. For example, "ABC12345" passes, "ABC1234" gives "Referral is
    * not correct", and "   " gives "Referral can't be empty".
    */
   internal fun validateReferral(referralCode: String): Boolean {

        if (referralCode.isBlank()) {
            etRCInputLayout.error = "Referral can't be empty"
            return false
        }
        if (referralCode.length != 8) {
            etRCInputLayout.error = "Referral is not correct"
            return false
        }
        etRCInputLayout.error = ""
        return true
    }
    private fun checkReferral(){
        val code = referralCode.text.toString().trim()
        if (!validateReferral(code)) return

        var ownerPoints =0
        var ownerId =""
        var matchedCode = ""
        StaticClass.showProgressingView(this)
        val reference = FirebaseDatabase.getInstance().getReference("users")
        // equalTo filters on referralCode server-side. The loop still rechecks the code and skips
        // the current user's own record, so entering one's own code counts as no match.
        reference.orderByChild("referralCode").equalTo(code).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists())
                {
                    for (dataSnapshot: DataSnapshot in snapshot.children)
                    {
                        val data: SignUpModel? =dataSnapshot.getValue(SignUpModel::class.java)
                        if (data?.referralCode==code && data.user_id != auth.currentUser?.uid){
                            ownerPoints = data.referralPoints.toInt()
                            ownerId = data.user_id
                            matchedCode = data.referralCode
                            ownerPoints++
                            break
                        }

                    }
                }
                if (matchedCode==code){
                    btnSubmit.isEnabled = false // a code is taken once: a second tap adds no more points
                    val currentUser = auth.currentUser
                    if (currentUser != null) {
                        Log.d("checkPoints", currentUser.uid)
                    }
                    // This owner update is not awaited, so it is written whether or not the
                    // current user's update below succeeds.
                    reference.child(ownerId).child("referralPoints").setValue(ownerPoints.toString())
                    if (currentUser != null) {
                        reference.child(currentUser.uid).addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(snapshot: DataSnapshot) {
                                if (snapshot.exists()){
                                    var storedPoints = ""
                                    var countPoints = 0
                                    // Only the child keyed "referralPoints" is used. If it is
                                    // absent, storedPoints stays unset, nothing is written, and no
                                    // dialog appears.
                                    for (ds in snapshot.children){
                                        if (ds.key.toString()=="referralPoints"){
                                           storedPoints = ds.value.toString()
                                            // parseInt throws NumberFormatException if the stored
                                            // value is not an integer string.
                                            countPoints = Integer.parseInt(storedPoints)
                                            countPoints += 1
                                            Log.d("referralPoints",countPoints.toString())
                                        }
                                    }
                                    if (storedPoints!=""){
                                        reference.child(currentUser.uid).child("referralPoints").setValue(countPoints.toString())
                                                .addOnSuccessListener {
                                            // The dialog appears only after the current user's
                                            // points write succeeds.
                                            alertDialog(this@ReferralCodeActivity,"Congratulations","Referral match successful.\n" +
                                                    "Congratulations you got 1 point")
                                        }
                                    }

                                }
                            }
                            override fun onCancelled(error: DatabaseError) {
                                TODO("Not yet implemented")
                            }
                        })
                    }
                }
                else{
                    Toast.makeText(this@ReferralCodeActivity,"Referral Code is not correct",Toast.LENGTH_SHORT).show()
                }
                // This runs right after the nested read is started, so the progress view hides
                // before that read and its write finish.
                StaticClass.hideProgressingView(this@ReferralCodeActivity)
            }

            override fun onCancelled(error: DatabaseError) {
                StaticClass.hideProgressingView(this@ReferralCodeActivity)
            }
        })
    }
    /**
     * Builds a dialog that can't be dismissed by back or outside taps, so the user leaves only
     * through OK, which opens MainActivity and finishes this screen.
     */
    fun alertDialog(cxt: Activity, title: String, message: String) {
        val builder = AlertDialog.Builder(cxt, R.style.DialogTheme)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setIcon(R.mipmap.ic_launcher_foreground)
        builder.setPositiveButton("Ok") { dialog, which ->
            startActivity(Intent(this, MainActivity::class.java))
            finish()

        }

        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        // Showing is skipped when the activity is finishing, and a BadTokenException from a
        // detached window is swallowed.
        if (!cxt.isFinishing) {
            try {
                alertDialog.show()
            } catch (e: WindowManager.BadTokenException) {
                // the activity window is no longer valid; skip showing the dialog
            }
        }

    }
}
